// Stand-in for the platform: understands "print bus ID select S... dump" on the stand-in store, values joined by ",".
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Select;
import matrix.db.Store;
import matrix.util.MatrixException;

public class MqlUtil {
    public static String mqlCommand(Context context, String command, String[] args) throws MatrixException {
        for (int i = args.length; i > 0; i--) {
            command = command.replace("$" + i, args[i - 1]);
        }
        List<String> words = Arrays.asList(command.trim().split("\\s+"));
        int size = words.size();
        if (size < 6 || !words.get(0).equals("print") || !words.get(1).equals("bus") || !words.get(3).equals("select")
                || !words.get(size - 1).equals("dump")) {
            // Any other command throws MatrixException here, whereas the platform's mqlCommand
            // runs any MQL command.
            throw new MatrixException("Unsupported command: " + command);
        }
        Map<String, Object> object = Store.existing(words.get(2));
        List<String> values = new ArrayList<>();
        for (String select : words.subList(4, size - 1)) {
            values.addAll(Store.read(d -> Select.select(object, select)));
        }
        return String.join(",", values);
    }
}
