/*
 * Wraps an org.json JSONObject with a put that accepts only a few value types and getters that
 * never throw. A failed lookup returns a default instead: "", null, 0 or false. main builds an
 * object, serializes it, parses the text back through the string constructor and reads a value.
 */
package com.calrovik.utils;

public class JsonResponse {
  private org.json.JSONObject jsonObject = null;
  	
    /**
     * Keys are case-sensitive, so "age" and "AGE" are both kept. The second put for "age" replaces
     * 28, so the program prints 23.
     */
    public static void main(String[] args) throws Exception {
        JsonResponse response  = new JsonResponse();
        response.put("name","sample-user");
        response.put("age",28);
        response.put("AGE",12);
        response.put("age",23);
        response.put("times",Integer.MAX_VALUE);
        response.put("isOk", true);
        response.put("strings", new String[]{"1","2","3"});
        response.put("stringsss", new String[][]{{"1.1","2.1","3.1"},{"1.2","2.2","123"}});
        JsonResponse response1  = new JsonResponse(response.toString());
        System.out.println(response1.getLong("age"));
    }
  public JsonResponse()
  {
    this.jsonObject = new org.json.JSONObject();
  }
  
  /**
   * If the text does not parse, jsonObject stays null. The getters then return their defaults and
   * toString returns "", while put throws.
   */
  public JsonResponse(String jsonStr)
  {
    try
    {
      this.jsonObject = new org.json.JSONObject(jsonStr);
    }
    catch (Exception e) {}
  }
  
  public void put(String key, Object value)
    throws Exception
  {
    if (value == null) {
      // A null value is stored as an empty string, not as a JSON null.
      this.jsonObject.put(key, "");
    } else if ((value instanceof String)) {
      this.jsonObject.put(key, (String)value);
    } else if ((value instanceof Boolean)) {
      this.jsonObject.put(key, ((Boolean)value).booleanValue());
    } else if (((value instanceof Integer)) || ((value instanceof Long))) {
      // Integer and Long values are both stored as long. For example, Integer.MAX_VALUE is stored
      // as 2147483647.
      this.jsonObject.put(key, Long.parseLong(String.valueOf(value)));
    } else if ((value instanceof String[])) {
      this.jsonObject.put(key, new org.json.JSONArray((String[])value));
    } else if ((value instanceof String[][])) {
      this.jsonObject.put(key, new org.json.JSONArray((String[][])value));
    } else {
      // Any other type, such as Double or a List, is rejected with this exception and nothing is
      // stored.
      throw new Exception("Without the support of the data type.");
    }
  }
  
  public String getString(String key) {
    try
    {
      return this.jsonObject.getString(key);
    }
    catch (Exception ex) {}
    return "";
  }
  
  /**
   * Returns null for a missing key, a value that is not an array, an empty array, or an element
   * that cannot be read as a string.
   */
  public String[] getArray(String key)
  {
    String[] arrays = null;
    try
    {
      org.json.JSONArray jsonArray = this.jsonObject.getJSONArray(key);
      if (jsonArray.length() > 0)
      {
        // only hand out the array once every element was read
        String[] filled = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
          filled[i] = jsonArray.getString(i);
        }
        arrays = filled;
      }
    }
    catch (Exception ex) {}
    return arrays;
  }
  
  public String[][] getArrays(String key) {
    try {
      org.json.JSONArray jsonArray = this.jsonObject.getJSONArray(key);
      String[][] arrays = null;
      if (jsonArray.length() > 0) {
        // Every row takes the length of the first row. A longer row throws and the method returns
        // null, while a shorter or empty row leaves null in its unfilled places. JSON nulls within
        // a row become "".
        arrays = new String[jsonArray.length()][jsonArray.getJSONArray(0).length()];
        for (int i = 0; i < jsonArray.length(); i++) {
          org.json.JSONArray subArray = jsonArray.getJSONArray(i);
          if (subArray.length() > 0) {
            for (int j = 0; j < subArray.length(); j++) {
              if (subArray.isNull(j)) {
                arrays[i][j] = "";
              } else {
                arrays[i][j] = subArray.getString(j);
              }
            }
          }
        }
      }
      
      return arrays;
    }
    catch (Exception ex) {}
    return null;
  }
  
  /**
   * Returns 0 when the key is missing, the value cannot be read as a long, or the object never
   * parsed.
   */
  public long getLong(String key)
  {
    try
    {
      return this.jsonObject.getLong(key);
    }
    catch (Exception ex) {}
    return 0L;
  }
  
  /**
   * Returns false when the key is missing, the value cannot be read as a boolean, or the object
   * never parsed.
   */
  public boolean getBoolean(String key)
  {
    try
    {
      return this.jsonObject.getBoolean(key);
    }
    catch (Exception ex) {}
    return false;
  }
  
  public String toString()
  {
    // A null jsonObject, left by a string that failed to parse, serializes as "".
    if (this.jsonObject == null) {
      return "";
    }
    return this.jsonObject.toString();
  }
}
