/*
 * Holds one HTTP header as a pair: the header field name and the value sent for it. JSendHttpPkg
 * uses three of these for its Content-Type, Content-Length and User-Agent headers.
 */
package com.obterel.vk6000.Model;

/* "Content": { "Val": "application/x-www-form-urlencoded",
                "HeaderField": "Content-Type"
                }
 */
public class JSendHttpContent
{
    private String Val;
    private String HeaderField;

    public String getVal() {
        return Val;
    }
    public void setVal(String val) {
        Val = val;
    }

    public String getHeaderField() {
        return HeaderField;
    }
    public void setHeaderField(String headerField) {
        HeaderField = headerField;
    }

    @Override
    public String toString() {
        return "JSendHttpContent{" +
                "Val='" + Val + '\'' +
                ", HeaderField='" + HeaderField + '\'' +
                '}';
    }
}
