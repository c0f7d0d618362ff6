package com.lanvebex.xcad.jobs;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import matrix.db.Context;

/**
 * Builds localized messages from RESOURCE_FILE and fills in 1-based placeholders written as
 * $<digits>.
 */
public class ENOXCADInfraResourceHandler {
	/**
	 * the name of the resource file that contains the internationalized strings for
	 * this framework
	 */
	public final static String RESOURCE_FILE = "ENOXCADInfrastructureStringResource";

	/** string that is used to prefix all parameters in the message */
	public final static String STRING_PREFIX = "$";
	/** integer that is used to prefix all parameters in the message */
	public final static int INT_PREFIX = STRING_PREFIX.codePointAt(0);
	/** string that is used to suffix all parameters in the message */
	public final static String STRING_SUFFIX = ".";
	/** integer that is used to suffix all parameters in the message */
	public final static int INT_SUFFIX = STRING_SUFFIX.codePointAt(0);

	/**
	 * This method builds an internationalized message according to the rules
	 * described in the EnoviaResourceBundle.getProperty method and of the resource
	 * file <code>ENOXCADInfrastructureStringResource</code>.
	 *
	 * @param aContext    the context for this operation.
	 * @param aMsgKey     the key for the internationalized message.
	 * @param someParams  the parameters that will be substituted to the paceholder
	 *                    of the same number in the resource file.
	 * @return the internationalized message, or the key if the context is null.
	 */
	public static String buildNlsMessage(Context aContext, String aMsgKey, String... someParams) {
		String lMsg = aMsgKey;

		// if the context is null, simply return the key
		if (aContext != null) {
			// A null lookup result is returned as is, with no substitution.
			lMsg = EnoviaResourceBundle.getProperty(aContext, RESOURCE_FILE, aContext.getLocale(), aMsgKey);
			// substitute parameters, if any
			if (lMsg != null && someParams != null && someParams.length > 0) {
				// Without parameters the text is left untouched, so "$1." stays literal instead of
				// becoming "?".
				lMsg = substituteParamsInMessage(lMsg, someParams);
			}
		}

		return lMsg;
	}

	/**
	 * This method substitutes all placeholder ($&lt;digits&gt;.) in the given message by
	 * the values given as parameters.<br/>
	 * Any placeholder for which a parameter is available will be replaced by the
	 * value of the parameter. Any placeholder for which no parameter is available
	 * will be replaced by a simple question mark '?' character. Any parameter for
	 * which no placeholder exists in the message will be ignored.
	 * <p>
	 * Placeholder are composed as follows:<br/>
	 * <code>$&lt;&lt;index of the parameter to substitute&gt;&gt;.</code>.
	 * </p>
	 * 
	 * @param aMessage   the message in which parameters should be substituted.
	 * @param someParams the parameters to substitute.
	 * @return the message with parameters substituted.
	 */
	private static String substituteParamsInMessage(String aMessage, String... someParams) {
		int lMsgLength = aMessage.length();
		int i =0;

		// create a string builder that will contain the final string
		StringBuilder lStringBuilder = new StringBuilder((int)( 1.5 * lMsgLength));

		// Example: "File $1. saved as $2" with {"a"} gives "File a saved as ?". The suffix may be
		// left out at the end of the text or before a non-digit.
		while (i < lMsgLength) {
			// get the next codepoint
			int j = aMessage.codePointAt(i);

			// if the prefix is encountered, try to parse a placeholder
			if (j == INT_PREFIX) {
				// move to the next character
				i++;

				// start of a digit
				int k = i;

				// skip to next character
				while (i < lMsgLength) {
					j = aMessage.codePointAt(i);
				// if it is the suffix
					if (j == INT_SUFFIX && i > k) {
						// we found the placeholder, extract the parameter index
						int lParamIdx = Integer.parseInt(aMessage.substring(k, i)) - 1;

						// substitute parameter if exists, put '?' otherwise
						if (lParamIdx < someParams.length) {
							// Placeholder numbers are 1-based, so "$1." takes someParams[0].
							lStringBuilder.append(someParams[lParamIdx]);
						} else {
							lStringBuilder.append("?");
						}

						// got to next character (beyond the current suffix)
						i++;
						// i already points past the suffix, so the suffix itself is not copied.
						break;
					// continue to get digits
					} else if (Character.isDigit(j)) {
						// move to next character
						i++;
						continue;
					} else {
						// this is not a digit, this terminates the placeholder
						if (i - k > 0) {
							// parse the index
							int lParamIdx = Integer.parseInt(aMessage.substring(k, i)) - 1;

							// substitute parameter if exists, put '?' otherwise
							if (lParamIdx < someParams.length) {
								lStringBuilder.append(someParams[lParamIdx]);
							} else {
								lStringBuilder.append("?");
							}
						// we did not manage to parse any digit
						} else {
							// just append the prefix as is
							lStringBuilder.appendCodePoint(INT_PREFIX);
						}
						// i still points at the non-digit, so the outer loop copies it next. "$1x"
						// gives the parameter followed by "x", and "$x" stays "$x".
						break;
					}
				}

				// This is reached when the digits ran to the end of the text, or when the suffix
				// was the last character.
				if (i >= lMsgLength) {
					// The suffix check keeps a placeholder that ends the text, such as "...$1.",
					// from being substituted twice.
					if (lMsgLength - k > 0 && j != INT_SUFFIX) {
						// parse the index
						int lParamIdx = Integer.parseInt(aMessage.substring(k, lMsgLength)) - 1;

						// substitute parameter if exists, put '?' otherwise
						if (lParamIdx < someParams.length) {
							lStringBuilder.append(someParams[lParamIdx]);
						} else {
							lStringBuilder.append("?");
						}
					// we did not manage to parse any digit
					} else if (k >= lMsgLength) {
						// just append the prefix as is
						lStringBuilder.appendCodePoint(INT_PREFIX);
					}
					// The whole text has been read.
					break;
				}
			} else {
				// simply append the current code point and move to next
				lStringBuilder.appendCodePoint(j);
				i += Character.charCount(j);
			}
		}

		// build the final string
		return lStringBuilder.toString();
	}

}
