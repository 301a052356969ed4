/*
 * Serializable pair of a relative's name and phone number, with no behaviour.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

public class RelativeInfo implements Serializable {
    private static final long serialVersionUID = -2840294471682080183L;

    public String mName;
    public String mPhoneNumber;
}
