/*
 * Evaluates a boolean expression with a BeanShell interpreter. Before each evaluation, the current
 * actual value of every registered parameter is bound as a String variable named after that
 * parameter. Any failure gives false, and so does a result that is not a Boolean. parseEquation
 * splits an expression into its word tokens.
 */
package it.smart.hhr.configuration.rules.Conditions;

import bsh.Interpreter;

import it.smart.hhr.configuration.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Equation  extends Condition {

    private List<Parameter> paramList = new ArrayList();

    private String equation = "";
    
    
    /**
     * One interpreter serves every call, so variables bound by earlier evaluations stay defined in
     * later ones.
     */
    private Interpreter bsh = new Interpreter();

    public Equation() {
    }

    /**
     * Values are bound as Strings, so the equation must convert them itself, as with
     * Integer.parseInt in main.
     */
    public boolean verifyCondition(String value) {
        try {
        for (Parameter p : paramList) {

            String actualV = p.getActualValue();
            System.out.println("value of " + p.getName() + " is " + actualV);
            bsh.set(p.getName(), actualV);
          }
           // A non-Boolean result throws ClassCastException here. A null result throws
           // NullPointerException when it is unboxed in the return. The catch turns both into
           // false.
           Boolean ret=  (Boolean) bsh.eval(equation);
            System.out.println("equation " + equation + ": " + ret);
        return ret ;
        
        }catch (Exception x) { 
            x.printStackTrace();
            return false ; 
        }
    }

    public void addParameter(Parameter p) {
        paramList.add(p);
    }

      public void addValue(String value) {
          throw new UnsupportedOperationException("Not supported yet.");
      }

      public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values) {
          throw new UnsupportedOperationException("Not supported yet.");
      }

      /**
       * Returns every run of word characters in order, duplicates included. For example,
       * "(Integer.parseInt(A1) & 0x01) == 0x0" gives Integer, parseInt, A1, 0x01, 0x0.
       */
      public static List<String> parseEquation(String equation) {

    Pattern p = Pattern.compile("(\\w+)", Pattern.DOTALL);
    Matcher m = p.matcher(equation);
    List<String> l = new ArrayList();
    while (m.find()) {
      l.add(m.group());
    }

    return l;

}

    public String getEquation() {
        return equation;
    }

    public void setEquation(String equation) {
        this.equation = equation;
    }
      

 /**
  * Binding "2" makes parseInt give 2, and 2 & 0x01 is 0, so this prints true.
  */
 public static void main (String [] args ) throws Exception {  
      String equation = "(Integer.parseInt(Conditional_Add_on_Control1) & 0x01) == 0x0";
      Interpreter bsh = new Interpreter();
      bsh.set("Conditional_Add_on_Control1", "2");
      Object ret=  bsh.eval(equation);
      System.out.println("equation " + equation + ": " + ret);
 
 }
      
}
