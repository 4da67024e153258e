/*
 * Bundles a string key with a type code, a turn-off flag and value, min and max bounds, a default
 * and a unit. The constructor copies each argument unchanged into its public field, without
 * checking min against max.
 */
package com.lantarix.android.tswipepro;

class MapKey {
    public String key;
    public int type;
    public boolean turnOff;
    public double turnOffVal;
    public double min;
    public double max;
    public double def;
    public String unit;

    public MapKey(String _key, int _type, boolean _off, double _turnOffVal, double _min, double _max, double _def, String _unit) {
        this.key = _key;
        this.type = _type;
        this.turnOff = _off;
        this.turnOffVal = _turnOffVal;
        this.min = _min;
        this.max = _max;
        this.def = _def;
        this.unit = _unit;
    }

}
