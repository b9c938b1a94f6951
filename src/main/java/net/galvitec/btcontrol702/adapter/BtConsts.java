/*
 * Keys naming the preferences file and its stored device MAC address.
 */
package net.galvitec.btcontrol702.adapter;

public class BtConsts {
    public final static String MY_PREF =  "my_pref";   //  константы для Preferences
    public final static String MAC_KEY =  "mac_key";
}
