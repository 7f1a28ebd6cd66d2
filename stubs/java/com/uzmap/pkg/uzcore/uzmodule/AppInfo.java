// Stand-in for the APICloud engine's description of the running app, handed to every
// ApplicationDelegate callback; the modules read nothing from it.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
