/*
 * Contract for objects that export themselves as an infotable and name its data shape.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.types.InfoTable;

public interface RepresentableAsInfoTable {
    InfoTable toInfoTable() throws Exception;
    String returnRepresentingDataShape();
}
