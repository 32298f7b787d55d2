/*
 * Holds a single mutable name, starting as "StatChart", exposed through a getter and setter.
 */
package ru.draritix.netmonitor.model;

public class StatChart {
    private String mName;

    public StatChart(){
        this.mName = "StatChart";
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String name) {
        this.mName = name;
    }
}
