// Stand-in for the platform: a store object in navigation.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject {
}
