/*
 * Node of a variable tree, linked to its parent by parentId.
 */
package com.alretia.server;

public class VarData {
    public String parentId;
    public String name;
    public String value;
    public boolean isVar;
    
    @Override
    public String toString() {
        return name;
    }
     
}
