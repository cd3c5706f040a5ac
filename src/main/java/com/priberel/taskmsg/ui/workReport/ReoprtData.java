/*
 * Holds two strings, k and v, readable through getData and getNumber, and Serializable so it can
 * travel in Intent extras.
 */
package com.priberel.taskmsg.ui.workReport;

import java.io.Serializable;

public class ReoprtData implements Serializable{
   String k;
   String v;
   public String getData(){
	   return k;
   }
   public void setDara(String k){
	   this.k=k;
   }
   public  String getNumber(){
	   return v;
   }
   public void setNumber(String v){
	   this.v=v;
   }
}
