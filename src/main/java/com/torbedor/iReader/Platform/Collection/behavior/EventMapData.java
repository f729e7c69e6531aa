/*
 * Plain holder for one analytics event, logged by Util.showEvent.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

public class EventMapData {
    public String page_type;
    public String page_name;
    public String cli_res_type;
}
