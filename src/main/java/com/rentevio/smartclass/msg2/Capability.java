/*
 * Resolution tiers whose ordinal numbers are sent in messages as capability levels.
 */
package com.rentevio.smartclass.msg2;

public enum Capability {
    Standard_720P,
    Standard_1080P,
    Standard_4K,
    Standard_8K
}
