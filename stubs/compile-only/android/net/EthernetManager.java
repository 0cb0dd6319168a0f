/*
 * Stand-in, compile-time only: the two methods of the panels' vendor framework EthernetManager
 * that Utils/EthernetSettings calls below Android 11. android-all's EthernetManager lacks them.
 * The build compiles this file into target/compile-only-stubs, which comes before android-all on
 * javac's classpath only; it is never packaged or run. On a device the framework's own class
 * (boot class path) is the one loaded.
 */
package android.net;

public class EthernetManager {
    public String getNetmask() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    public String getGateway() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
