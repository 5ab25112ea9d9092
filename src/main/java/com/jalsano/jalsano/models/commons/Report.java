/*
 * A plain Serializable holder with getters and setters and no checks. Every field stays null until
 * it is set. ReportingActivity sets the category, description, type and image path, and the
 * address and sender fields are filled in later.
 */
package com.jalsano.jalsano.models.commons;

import java.io.Serializable;

/**
 * A report being filled in: it travels as the "report" extra to ReportingSendActivity, which adds
 * the address and the sender, and ReportService sends it.
 */
public class Report implements Serializable {

    /**
     * The fields are plain Strings, so the whole object can be serialized into an intent extra.
     */
    private String address;
    private String zipCode;
    private String city;
    private String email;
    private String firstname;
    private String lastname;
    /**
     * The item's title as received, including any bracketed tags; ReportingActivity strips them
     * only for its toolbar.
     */
    private String category;
    private String description;
    /**
     * "report" for the plain report screen; subclasses of ReportingActivity pass their own value.
     */
    private String type;
    /**
     * Absolute path of the copy in app files, or null; ReportingTask adds the picture only when
     * this names a readable file.
     */
    private String imagePath;

    /**
     * Leaves every field null, so it must be filled through the setters before it is used.
     */
    public Report() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
