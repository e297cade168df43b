package com.peltatro.app.model;

/**
 * Resident of a unit as listed by the unit's residences reply. type is "master" for the main
 * resident. Unlike Unit, this class cannot be put in a Bundle.
 */
public class Residence {
    public String id;
    public String email;
    public String name;
    public String contact;
    public String type;
    public String status;

    public Residence(String id, String email, String name, String contact, String type, String status) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.contact = contact;
        this.type = type;
        this.status = status;
    }
}
