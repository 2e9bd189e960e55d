/*
 * Holds one serializable comparison, an operator and two operand templates, and evaluates it
 * against a LicenseFlow after filling {name} placeholders from the flow's variables.
 */
package com.drasator.license.util;

import java.io.Serializable;

public class Condition implements Serializable{
    /**
     * A fixed serial version, because conditions are stored in prompt JSON as Base64 serialized
     * objects and read back with this class.
     */
    private static final long serialVersionUID = 42L;
    private final String mOperator;
    private final String mFirst;
    private final String mSecond;


    public Condition(String theOperator, String theFirst, String theSecond){
        mOperator = theOperator;
        mFirst = theFirst;
        mSecond = theSecond;
    }


    /**
     * Determine whether this condition is true
     * @param theLicenseFlow the current flow
     * @return true if the condition is satisfied; false otherwise
     */
    public boolean test(LicenseFlow theLicenseFlow){
        // Both operands are resolved on each call, so the result follows the flow's current
        // variables; a placeholder with no matching variable stays as literal text.
        String aFirst = theLicenseFlow.convertVariables(mFirst);
        String aSecond = theLicenseFlow.convertVariables(mSecond);
        switch(mOperator){
            case "=":
                // Equality ignores case, so "Yes" = "yes" holds.
                return aFirst.equalsIgnoreCase(aSecond);
            case "!=":
                return !aFirst.equalsIgnoreCase(aSecond);
            case "startsWith":
                // Prefix and suffix tests trim and upper-case both sides, so " Pro-1" startsWith
                // "pro" is true.
                return aFirst.trim().toUpperCase().startsWith(aSecond.trim().toUpperCase());
            case "notStartsWith":
                return !aFirst.trim().toUpperCase().startsWith(aSecond.trim().toUpperCase());
            case "endsWith":
                return aFirst.trim().toUpperCase().endsWith(aSecond.trim().toUpperCase());
            case "notEndsWith":
                return !aFirst.trim().toUpperCase().endsWith(aSecond.trim().toUpperCase());
            case ">":
                try {
                    // Ordering is numeric when both sides parse as doubles, so "10" > "9" is true;
                    // if either side fails to parse, it falls back to case-sensitive lexicographic
                    // order, where "10" > "9" would be false.
                    return Double.compare(Double.parseDouble(aFirst), Double.parseDouble(aSecond)) > 0;
                }catch(NumberFormatException e){
                    return aFirst.compareTo(aSecond) > 0;
                }
            case ">=":
                try {
                    return Double.compare(Double.parseDouble(aFirst), Double.parseDouble(aSecond)) >= 0;
                }catch(NumberFormatException e){
                    return aFirst.compareTo(aSecond) >= 0;
                }
            case "<":
                try {
                    return Double.compare(Double.parseDouble(aFirst), Double.parseDouble(aSecond)) < 0;
                    }catch(NumberFormatException e){
                        return aFirst.compareTo(aSecond) < 0;
                    }
            case "<=":
                try {
                    return Double.compare(Double.parseDouble(aFirst), Double.parseDouble(aSecond)) <= 0;
                }catch(NumberFormatException e){
                    return aFirst.compareTo(aSecond) <= 0;
                }
        }
        // An operator not listed above makes the condition false.
        return false;
    }

}
