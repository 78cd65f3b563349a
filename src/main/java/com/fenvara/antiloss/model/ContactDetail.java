package com.fenvara.antiloss.model;

/**
 * Same fields as ContactInfo but a separate type, so one is not assignable to the other. Strings
 * default to null, level to 0, and nothing is checked.
 */
public class ContactDetail {
    private String name;
    private String code;
    private int level;
    private String address;
    private String phone;
    private String email;
    private String note;
    public String getName() {
        return name;
    }

    public void setLevel(int l) {
        this.level = l;
    }

    public void setName(String n) {
        this.name = n;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String c) {
        this.code = c;
    }

    public int getLevel() {
        return this.level;
    }

    public void setAddress(String a) {
        address = a;
    }

    public String getAddress() {
        return this.address;
    }

    public void setPhone(String p) {
        this.phone = p;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setEmail(String e) {
        this.email = e;
    }

    public String getEmail() {
        return this.email;
    }

    public void setNote(String n) {
        this.note = n;
    }

    public String getNote() {
        return this.note;
    }
}
