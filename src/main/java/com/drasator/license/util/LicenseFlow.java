package com.drasator.license.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of variables, and possibly a license
 */
public class LicenseFlow {
    private Map<String, String> mVariables;
    private List<LicensePrompt> mPrompts;
    private byte[] mLicense;
    private String mMessage;
    private String mError;
    private boolean mTerminated;


    public LicenseFlow(){
        mVariables = new HashMap<>();
        mPrompts = new ArrayList<>();
        mTerminated = false;
    }


    /**
     * The question to ask on this step
     * @param thePrompt the prompt
     * @return this for fluency
     */
    public LicenseFlow prompt(LicensePrompt thePrompt){
        mPrompts.add(thePrompt);
        return this;
    }


    /**
     * Set multiple prompts
     */
    public LicenseFlow prompts(List<LicensePrompt> thePrompts){
        // Keeps the caller's list itself, so later changes to it show in this flow.
        mPrompts = thePrompts;
        return this;
    }


    /**
     * Get the prompts in this
     * @return the prompts in this
     */
    public Collection<LicensePrompt> prompts(){
        return mPrompts;
    }


    /**
     * Set a variable in the flow
     * @param theKey the key
     * @param theValue the value
     * @return this, for fluency
     */
    public LicenseFlow variable(String theKey, String theValue){
        mVariables.put(theKey, theValue);
        return this;
    }

    /**
     * Get the value of a variable
     */
    public String variable(String theKey){
        return mVariables.get(theKey);
    }


    /**
     * Set all the variables in the flow
     * @param theVariables the variables
     * @return this, for fluency
     */
    public LicenseFlow variables(Map<String, Object> theVariables){
        // Replaces all variables; keys become their string form and null values become the empty
        // string.
        mVariables = new HashMap<>();
        for (Map.Entry e : theVariables.entrySet())
        mVariables.put(e.getKey().toString(), e.getValue() != null ?  e.getValue().toString() : "");
        return this;
    }


    /**
     * Get the variables of this
     *
     * @return the variables
     */
    public Map<String, String> variables(){
        return mVariables;
    }


    /**
     * Set the license on this
     */
    public LicenseFlow license(byte[] theBytes){
        mLicense = theBytes;
        return this;
    }


    /**
     * Get the license of this
     */
    public byte[] license(){
        return mLicense;
    }


    /**
     * Get whether this has a license
     */
    public boolean hasLicense(){
        // Any non-null array, even an empty one, counts as a license.
        return mLicense != null;
    }


    /**
     * Set the final message
     * @param theMessage the message
     * @return this for fluency
     */
    public LicenseFlow message(String theMessage){
        mMessage = theMessage;
        return this;
    }

    /**
     * Get the message
     * @return the message
     */
    public String message(){
        // A missing message reads as the empty string, after variable substitution.
        return convertVariables(Optional.ofNullable(mMessage).orElse(""));
    }


    /**
     * Set the error
     */
    public LicenseFlow error(String theError){
        mError = theError;
        return this;
    }


    /**
     * Get the error
     */
    public String error(){
        return convertVariables(mError);
    }

    /**
     * Check if there is an error
     */
    public boolean hasError(){
        // An empty error counts as no error.
        return !Strings.isNullOrEmpty(mError);
    }


    /**
     * Set whether the process was ever aborted
     */
    public LicenseFlow terminated(boolean theTerminated){
        mTerminated = theTerminated;
        return this;
    }


    /**
     * Get whether the flow was ever aborted
     */
    public boolean terminated(){
        return mTerminated;
    }


    /**
     * Convert the variables to JSON
     * @return the variables, as JSON
     */
    public String getVariablesAsJson(){
        JSONObject aVariables = new JSONObject();
        // A key that fails to serialize is skipped, not reported.
        for (String k : mVariables.keySet()){
            try{
                aVariables.put(k, mVariables.get(k));
            }catch(org.json.JSONException e){ }
        }
        return aVariables.toString();
    }



    /**
     * Construct a LicenseFlow from its JSON representation
     * @param theJson the JSON String
     * @return the LicenseFlow. Will have only error if theJson was not valid JSON
     */
    @Nonnull
    public static LicenseFlow fromJson(String theJson){
        // The accepted shapes follow toJson: an error wins over a license, which wins over
        // prompts. A license flow carries variables, decoded license and message; otherwise it
        // carries prompts and the terminated flag.
        try{
            JSONObject aJSONObject = new JSONObject(theJson);
            // "variables" is required in every shape; without it the result is an error flow
            // holding the parse message.
            JSONObject aVariables = aJSONObject.getJSONObject("variables");
            if(aJSONObject.has("error")){
                return new LicenseFlow()
                        .error(aJSONObject.getString("error"));
            }
            if(aJSONObject.has("license")){
                return new LicenseFlow()
                        .variables(JSONMethods.toMap(aVariables))
                        .license(Base64.getDecoder().decode(aJSONObject.getString("license")))
                        .message(aJSONObject.getString("message"));
            }

            JSONArray aPrompts = aJSONObject.getJSONArray("prompts");
            boolean aTerminated = aJSONObject.getBoolean("terminated");
            List<JSONObject> aJSONObjects = Lists.newArrayList();
            for(Object o : JSONMethods.toList(aPrompts)){
                // Each prompt entry is re-parsed from its string form into its own JSONObject.
                aJSONObjects.add(new JSONObject(o.toString()));
            }

            return new LicenseFlow()
                            .terminated(aTerminated)
                            .variables(JSONMethods.toMap(aVariables))
                            .prompts(aJSONObjects.stream()
                            .map(LicensePrompt::fromJson)
                                                 .collect(Collectors.toList()));
        }catch(JSONException e){
           // A JSON failure is returned as an error-only flow rather than thrown.
           return new LicenseFlow().error(e.getMessage());
        }
    }


    /**
     * Get this as json
     */
    public String toJson() throws JSONException{
        JSONObject aJson = new JSONObject();
        JSONObject aVariables = new JSONObject();
        for(String k : mVariables.keySet()){
            aVariables.put(k, mVariables.get(k));
        }
        aJson.put("variables", aVariables);

        // Checked for null, not emptiness: an empty error still takes this branch, though
        // hasError() reports false for it.
        if(mError != null){
            aJson.put("error", mError);
        }else if(mLicense != null){
            // The license bytes travel as Base64; fromJson decodes them back.
            aJson.put("license", Base64.getEncoder().encodeToString(mLicense));
            aJson.put("message", mMessage == null ? "" : mMessage);
        }else{
            // Add the variables
            for(String k : mVariables.keySet()){
                aVariables.put(k, mVariables.get(k));
            }
            JSONArray aPrompts = new JSONArray();
            for(LicensePrompt p : mPrompts){
                aPrompts.put(p.toJson());
            }
                aJson.put("prompts", aPrompts);

            aJson.put("terminated", mTerminated);
        }
        return aJson.toString();
    }



    /**
     * Convert all variables present in a string in the format {varname}
     * into the value of these variables
     * @param theString the string to convert
     * @return the string, with variables substituted
     */
    String convertVariables(String theString){
        // Placeholders are {name} with letters, digits and underscore; unknown names stay as
        // written. With variable edition=x, "{edition} {other}" becomes "x {other}".
        Pattern aRegex = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
        final Matcher aMatcher = aRegex.matcher(theString);
        String aNewString = theString;
        while (aMatcher.find()) {
            // String.replace swaps every occurrence, so a placeholder repeated in the text is
            // filled on its first match.
            aNewString = aNewString.replace(aMatcher.group(), mVariables.containsKey(aMatcher.group(1)) ? mVariables.get(aMatcher.group(1)) : aMatcher.group());
        }
        return aNewString;
    }



    /**
     * Returns the live list, as prompts() does.
     */
    public List<LicensePrompt> getPrompts(){
        return mPrompts;
    }


    public boolean isTerminated(){
        return mTerminated;
    }

    public LicenseFlow setVariable(String theKey, String theValue){
        return variable(theKey, theValue);
    }

}
