/*
 * Stand-in for the takephoto library (not served): the app declares a field of this type only.
 */
package com.jph.takephoto.model;

public class InvokeParam {
}
