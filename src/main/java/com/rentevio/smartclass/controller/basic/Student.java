package com.rentevio.smartclass.controller.basic;

/**
 * A student of the class roster, as the classroom server reports it.
 */
public class Student {
    private final String id;
    private String name;
    private String photo;
    public boolean online;

    public Student(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
