package com.peltatro.app.model;

/**
 * Property the user picked, kept in Session.property. unit is set only for residence entries and
 * stays null for the other roles. It is never put in a Bundle.
 */
public class Property {
    public String id;
    public String name;
    public String type;
    public String address;
    public Unit unit;

    public Property(String id, String name, String type, String address) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.address = address;
    }

    public void SetUnit(Unit unit) {
        this.unit = unit;
    }
}
