/*
 * Holds a name and an array of hash sets, read through getters.
 */
package com.baidu.input.pub;

import java.util.HashSet;

public class StringSetHolder {

    String name;

    HashSet[] sets;

    public String getName() {
        return name;
    }

    public HashSet[] getSets() {
        return sets;
    }
}
