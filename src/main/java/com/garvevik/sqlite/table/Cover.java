/*
 * Holds one cover record as a plain bean: an int id and two strings, image and name, each read and
 * set through its own accessor, with no checks.
 */
package com.garvevik.sqlite.table;

/**
 * One row of the cover table.
 */
public class Cover {

    private int id;
    private String image;
    private String name;

    public Cover() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
