package com.fenvara.antiloss.model;

/**
 * Plain holder with no validation: strings stay null and level stays 0 until set, and each setter
 * stores whatever it receives, including null or empty text.
 */
public class ContactInfo {
    private String name;
    private String code;
    private int    level;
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

    public void setAddress(String g) {
        this.address = g;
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
