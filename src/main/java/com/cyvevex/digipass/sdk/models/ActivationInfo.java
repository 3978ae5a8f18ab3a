package com.cyvevex.digipass.sdk.models;

/**
 * Holds the activation information of a digipass
 */
public class ActivationInfo {

    /**
     * The serial number of the digipass
     */
    public String serial;

    /**
     * The model of the digipass
     */
    public String model;

    /**
     * The version of the digipass
     */
    public String version;

    /**
     * The owner of the digipass
     */
    public String owner;

    /**
     * The name of the digipass
     */
    public String name;

    /**
     * The flags of the digipass
     */
    public byte flags;

    /**
     * The method kind of the digipass
     */
    public byte kind;


    /**
     * The method Sub type of the digipass
     */
    public byte subType;

    /**
     * Indicates if the digipass is active
     */
    public boolean active;
}
