package com.upyun.networktesttool;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class JavaLookup {

    /**
     * Queries CNAME records, then A records, one record per line. A name without a CNAME record
     * goes on to the A query; any other unsuccessful result, or a name that can't be parsed, ends
     * the method and returns what was gathered plus the error text.
     */
    public static String lookup(String url) {
        StringBuffer sb = new StringBuffer();
        Lookup lookup = null;
        try {
            lookup = new Lookup(url,Type.CNAME);
        } catch (TextParseException e) {
            e.printStackTrace();
            return sb.append(e.getMessage()).toString();
        }
        lookup.run();
        if (lookup.getResult() != Lookup.SUCCESSFUL && lookup.getResult() != Lookup.TYPE_NOT_FOUND) {
            System.out.println("ERROR: " + lookup.getErrorString());
            sb.append(lookup.getErrorString());
            return sb.toString();
        }
        Record records[] = lookup.getResult() == Lookup.SUCCESSFUL ? lookup.getAnswers() : new Record[0];

        for (Record rec : records) {
            System.out.println(rec.toString());
            sb.append(rec.toString());
            sb.append("\r\n");
        }
        try {
            lookup = new Lookup(url, Type.A);
        } catch (TextParseException e) {
            e.printStackTrace();
        }
        lookup.run();
        if (lookup.getResult() != Lookup.SUCCESSFUL) {
            System.out.println("ERROR: " + lookup.getErrorString());
            sb.append(lookup.getErrorString());
            return sb.toString();
        }
        records = lookup.getAnswers();
        for (Record rec : records) {
            System.out.println(rec.toString());
            sb.append(rec.toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }

}
