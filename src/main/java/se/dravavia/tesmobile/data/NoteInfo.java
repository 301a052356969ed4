/*
 * Serializable note holding a date string, a name and a description, all of which start null.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

public class NoteInfo implements Serializable {
    
    private static final long serialVersionUID = 3407204674029914945L;

    public NoteInfo() {
    }
    
    public String date;
    public String name;
    public String description;
    
}
