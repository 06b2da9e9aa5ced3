package com.upyun.networktesttool;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class JavaLookup {

    /**
     * Queries CNAME records, then A records, one record per line. Any unsuccessful result ends the
     * method and returns what was gathered plus the error text. So the A query runs only after a
     * successful CNAME query.
     */
    public static String lookup(String url) {
        StringBuffer sb = new StringBuffer();
        Lookup lookup = null;
        try {
            lookup = new Lookup(url,Type.CNAME);
        } catch (TextParseException e) {
            e.printStackTrace();
        }
        lookup.run();
        if (lookup.getResult() != Lookup.SUCCESSFUL) {
            System.out.println("ERROR: " + lookup.getErrorString());
            sb.append(lookup.getErrorString());
            return sb.toString();
        }
        Record records[] = lookup.getAnswers();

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
