/*
 * Declares one method for types that render themselves as JSON text.
 */
package com.calrovik.utils;

interface JSONString
{
  String toJSONString();
}
