/*
 * Describes one console question in a license flow: the variable name the answer is stored under,
 * the question text, a validation regex, a declared type, and two lists of Condition objects.
 * present asks only when every display condition holds, then reads and validates input, stores it
 * in the flow, and may mark the flow terminated. toJson and fromJson round-trip a prompt, writing
 * each condition as a Base64 string of Java serialization and reading it back through a stream
 * that resolves only the Condition class.
 */
package com.drasator.license.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensePrompt{
    /**
     * Key under which present stores the answer in the flow's variables.
     */
    private String mName;
    /**
     * All of these must test true for present to ask; an empty list means it always asks.
     */
    private List<Condition> mConditions;
    private String mText;
    /**
     * Recorded and serialized by name, but present does not consult it.
     */
    private Class mType;
    /**
     * Whole-input pattern for String.matches; the default ".*" accepts any answer, including an
     * empty one.
     */
    private String mRegex;
    /**
     * If any of these tests true after the answer is stored, the flow is marked terminated.
     */
    private List<Condition> mTerminateConditions;


    public LicensePrompt(String theName, String theText){
        mName = theName;
        mText = theText;
        mConditions = new ArrayList<>();
        mTerminateConditions = new ArrayList<>();
        mType = String.class;
        mRegex = ".*";
    }


    /**
     * The text is formatted once here; {name} placeholders are not format specifiers, so they pass
     * through for present to fill.
     */
    public LicensePrompt(String theName, String theFormat, Object... theArgs){
        mName = theName;
        mText = String.format(theFormat, theArgs);
        mConditions = new ArrayList<>();
        mTerminateConditions = new ArrayList<>();
        mType = String.class;
        mRegex = ".*";
    }


    public String name(){
        return mName;
    }


    /**
     * Add a condition that must be satisfied for this prompt to be presented
     */
    public LicensePrompt condition(Condition theCondition){
        mConditions.add(theCondition);
        return this;
    }


    /**
     * Set the conditions directly
     * @param theConditions the conditions
     * @return this, for fluency
     */
    public LicensePrompt conditions(List<Condition> theConditions){
        // Stores the caller's list itself, so later condition calls add to that same list.
        mConditions = theConditions;
        return this;
    }

    /**
     * Get all termination conditions for this prompt
     * @return all termination conditions for this prompt
     */
    public List<Condition> terminateConditions(){
        return mTerminateConditions;
    }

    /**
     * Add a termination condition
     */
    public LicensePrompt terminateCondition(Condition theCondition){
        mTerminateConditions.add(theCondition);
        return this;
    }

    /**
     * Set all termination conditions
     */
    public LicensePrompt terminateConditions(List<Condition> theConditions){
        mTerminateConditions = theConditions;
        return this;
    }



    /**
     * Get all conditions for this prompt
     * @return all conditions for this prompt
     */
    public List<Condition> conditions(){
        return mConditions;
    }


    /**
     * Get the text of this prompt
     * @return the text of this prompt
     */
    public String text(){
        return mText;
    }


    /**
     * Set the type of this prompt
     */
    public LicensePrompt type(Class theType){
        mType = theType;
        return this;
    }

    /**
     * Get the type of this prompt
     * @return the type of this prompt
     */
    public Class type(){
        return mType;
    }


    /**
     * Set the regex
     */
    public LicensePrompt regex(String theRegex){
        mRegex = theRegex;
        return this;
    }


    /**
     * Get the regex for this fellow
     * @return the regex for this fellow
     */
    public String regex(){
        return mRegex;
    }


    /**
     * Mutates and returns the flow it was given; if a display condition fails, the flow comes back
     * untouched and the answer variable stays unset.
     */
    public LicenseFlow present(LicenseFlow theInitialFlow){
        for(Condition c : mConditions){
            if(!c.test(theInitialFlow)){
                return theInitialFlow;
            }
        }
        // With no interactive console, the question is skipped silently and the flow is returned
        // unchanged.
        Console aConsole = System.console();
        if(aConsole != null){
            String aInput;
            do {
                // Placeholders are filled from the current variables, so earlier answers can
                // appear in later questions.
                aInput = aConsole.readLine(theInitialFlow.convertVariables(mText) + "  ");
                if(!aInput.matches(mRegex)){
                    aConsole.writer().println(String.format("Invalid input; must match regex %s", mRegex));
                }
            }while(!aInput.matches(mRegex));
            // The answer is stored before the terminate conditions run, so they can test it
            // through its {name} placeholder.
            theInitialFlow.variable(mName, aInput);
            for(Condition c : mTerminateConditions){
                if(c.test(theInitialFlow)){
                    // This only ever sets terminated to true; a flow that is already terminated
                    // stays terminated.
                    theInitialFlow.terminated(true);
                }
            }
        }

        return theInitialFlow;
    }


    /**
     * Create a LicensePrompt from JSON
     * @param theJson the json
     * @return a prompt
     */
    public static LicensePrompt fromJson(JSONObject theJson){
        try{
            // A missing name or text throws JSONException, and the whole method then returns null.
            LicensePrompt aPrompt = new LicensePrompt(theJson.getString("name"), theJson.getString("text"));
            try{
                // An unknown class name keeps the default String type, but a missing "type" key
                // throws JSONException and the method returns null.
                aPrompt.type((Class)Class.forName(theJson.getString("type")));
            }catch(ClassNotFoundException e){ }
            if(theJson.has("regex")){
                aPrompt.regex(theJson.getString("regex"));
            }
            if(theJson.has("conditions")){
                for(Object c : JSONMethods.toList(theJson.getJSONArray("conditions"))){
                    // An entry that fails to decode or deserialize prints a stack trace and is
                    // skipped, while the remaining entries still load.
                    try(ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(c.toString().getBytes()))){
                        try(ObjectInputStream ois = conditionInputStream(bais) ) {
                            aPrompt.condition((Condition)ois.readObject());
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if(theJson.has("terminateConditions")){
                for(Object c : JSONMethods.toList(theJson.getJSONArray("terminateConditions"))){
                    try(ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(c.toString().getBytes()))){
                        try(ObjectInputStream ois = conditionInputStream(bais) ) {
                            aPrompt.terminateCondition((Condition)ois.readObject());
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return aPrompt;
        }catch(JSONException e){
            return null;
        }
    }


    /**
     * Wraps the stream so that resolveClass throws InvalidClassException for any class descriptor
     * other than Condition, which makes readObject fail for other types.
     */
    private static ObjectInputStream conditionInputStream(InputStream theStream) throws IOException{
        return new ObjectInputStream(theStream){
            @Override
            protected Class<?> resolveClass(ObjectStreamClass theDesc) throws IOException, ClassNotFoundException{
                if(!Condition.class.getName().equals(theDesc.getName())){
                    throw new InvalidClassException(theDesc.getName(), "Unexpected class in condition");
                }
                return super.resolveClass(theDesc);
            }
        };
    }


    /**
     * Create a JSON representation of a LicensePrompt
     * @return a json object with the prompt
     */
    public JSONObject toJson() throws JSONException{
        JSONObject aRet = new JSONObject();
        aRet.put("name", mName);
        aRet.put("text", mText);
        // Written as the type name that fromJson passes to Class.forName.
        aRet.put("type", mType.getTypeName());
        aRet.put("regex", mRegex);
        try{
            JSONArray aConditions = new JSONArray();
            for(Condition c : mConditions){
                // each condition gets its own stream so every entry can be read back on its own
                try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos)){
                    oos.writeObject(c);
                    aConditions.put(Base64.getEncoder().encodeToString(baos.toByteArray()));
                }
            }
            aRet.put("conditions", aConditions);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Terminate conditions are written in a separate try, so a failure here does not drop the
        // display conditions.
        try{
            JSONArray aTerminateConditions = new JSONArray();
            for(Condition c : mTerminateConditions){
                try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos)){
                    oos.writeObject(c);
                    aTerminateConditions.put(Base64.getEncoder().encodeToString(baos.toByteArray()));
                }
            }
            aRet.put("terminateConditions", aTerminateConditions);
        }catch(Exception e){
            e.printStackTrace();
        }
        return aRet;
    }
}
