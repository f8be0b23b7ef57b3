// Stand-in for the zpSDK printer interface: the setting the SDK makes through it.
package zpSDK.zpSDK;

public interface PrinterInterface {
    /** Print darkness, 1 to 5. */
    boolean settingblackness(int blackness);
}
