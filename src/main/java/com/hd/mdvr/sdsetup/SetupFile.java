/*
 * Reads and rewrites an INI-style text file at mountPath/name on removable storage. Every public
 * method opens the file afresh and scans it line by line, so each call sees what earlier setINI
 * calls wrote and nothing is cached between calls. A section header is a line that starts with '['
 * and ends with ']' and must equal "[sec]" exactly, with no trimming; keys are compared after
 * trimming. I/O errors, a missing file among them, are printed and swallowed, so callers get
 * false, 0 or null, or for setINI no change, rather than an exception.
 */
package com.hd.mdvr.sdsetup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SetupFile {

    private String mFileName;
    private String mSDFilePath;
    /**
     * Holds the latest getINI result; each getINI call resets it to null before searching.
     */
    private String inResult;
    
    public SetupFile(String mountPath, String name){
    	this.mSDFilePath = mountPath;
        this.mFileName = name;
    }
    
    /**
     * Returns true if any line equals "[sec]" exactly, reading the whole file even after a match.
     * A header with surrounding spaces, such as " [GSENSOR]", does not count.
     */
    public boolean findSection( String sec )
    {
       boolean findSection = false;
       boolean isFindValue = false;
        
        File searchfile = new File(mSDFilePath+"/"+mFileName);
        
        try 
        {
           FileInputStream fis = new FileInputStream(searchfile);
           DataInputStream dis = new DataInputStream(fis);
           String readline= null;
           String sectionName = null;
         
           while ( (readline = dis.readLine()) != null ) 
           {
                 sectionName = "[" + sec + "]";                    
                 if( readline.startsWith("[") && readline.endsWith("]") )                     
                    if ( sectionName.equals(readline) ) 
                    {
                       findSection = true;
                       Log.i("ji", "Section Name : " + sectionName);
                       Log.i("ji", "findSection : " + findSection);
                    }
              
           }   
           
           Log.i("ji", "isFindValue : " + isFindValue);
           
           fis.close();
           dis.close();          
             
        } 
        catch (IOException e) 
        {
           e.printStackTrace();      
        }  
        
        return findSection;
        
    }
    
    /**
     * Returns true once a line with this key appears in the [sec] section. Reading stops at the
     * first match.
     */
    public boolean checkSection( String sec, String key )
    {
       boolean findSection = false;
       boolean isFindValue = false;
        
        File searchfile = new File(mSDFilePath+"/"+mFileName);
        
        try 
        {
           FileInputStream fis = new FileInputStream(searchfile);
           DataInputStream dis = new DataInputStream(fis);
           String readline= null;
           String sectionName = null;
         
           while ( (readline = dis.readLine()) != null ) 
           {
              //Section과 Key가 같을때..            
                 sectionName = "[" + sec + "]";                    
                 if( readline.startsWith("[") && readline.endsWith("]") )
                 {
                    // Each header clears the flag, so the key is searched only inside the
                    // requested section and not in the sections after it.
                    findSection = false;
                    if ( sectionName.equals(readline) ) 
                    {
                       findSection = true;
                       Log.i("ji", "Section Name : " + sectionName);
                       Log.i("ji", "findSection : " + findSection);
                    }
                    continue;
                 }
                 
                 else if( findSection ) 
                 {
                    if ( readline.indexOf('=') != -1 ) 
                       {
                          String[] strArray = readline.split("=");
                          
                          if ( strArray.length > 0 ) 
                          {
                             
                             if ( strArray[0].trim().equals(key) ) 
                             {
                                isFindValue = true;
                                Log.i("ji", "Key Name : " + key);
                                break; 
                             } 
                          }
                       }
                 }            
                   
           }   
                
           Log.i("ji", "isFindValue : " + isFindValue);
           
           fis.close();
           dis.close();      
        } 
        catch (IOException e) 
        {
           e.printStackTrace();      
        }  
        
        return isFindValue;
        
    }
    
    /**
     * Counts [CH1], [CH2], ... headers that appear in ascending order, because the target name
     * only advances after a match. E.g. headers [CH1], [CH3], [CH2] give 2, and [CH2] before [CH1]
     * gives 1.
     */
    public int getMaxchannel()
    {
       int count = 1;
       int channelcount = 0;

        ArrayList<String> sectionlist=new ArrayList<String>();
        File searchfile = new File(mSDFilePath+"/"+mFileName);
        
        try 
        {
           FileInputStream fis = new FileInputStream(searchfile);
           DataInputStream dis = new DataInputStream(fis);
           String readline = null;
           String sectionName = null;
         
           while ( (readline = dis.readLine()) != null ) 
           {        
                 sectionName = "[CH" + count + "]";                    
                 if( readline.startsWith("[") && readline.endsWith("]") && sectionName.equals(readline) )
                 {
                	sectionlist.add(sectionName);
                    count++;
                    
                    Log.i("setupfile", "Section Name : " + sectionName + "   Read Line : " + readline);
                    Log.i("setupfile", "count : "+count);
                    Log.i("setupfile", "sectionlist : "+sectionlist);
                 }
                 
           }   
                
           // Equal to count - 1, since each match both adds to the list and advances count.
           channelcount = sectionlist.size();
           Log.i("setupfile", "channelcount : " + channelcount);
           
           fis.close();
           dis.close();      
        } 
        catch (IOException e) 
        {
           e.printStackTrace();      
        }  
        
        return channelcount;
        
    }
          
     
    /**
     * Returns the value untrimmed: "THRESHOLD = LOW" yields " LOW", so callers trim. A key absent
     * from [sec] gives null. The file is read as UTF-8.
     */
    public String getINI(String sec, String k)
    {
       File inputFile = new File(mSDFilePath+"/"+mFileName);
       
       boolean bFindSection = false;        
       String section = null;
       String key = null;
       inResult = null;
       
       try 
       {          
          FileInputStream fis = new FileInputStream(inputFile);
          // Decoded as UTF-8, unlike findSection, checkSection and getMaxchannel, which read
          // through DataInputStream.readLine.
          BufferedReader dis = new BufferedReader(new InputStreamReader(fis, "UTF-8"));          
          String gSection = "[" + sec + "]";
          String gKey = k;
          String line = null;
          
          while ((line = dis.readLine()) != null) 
          {
             // Any header ends the previous section, so a key under a later section is never
             // returned for sec.
             if( line.startsWith("[") && line.endsWith("]") ) 
             {
                section = line;
                bFindSection = false;
                
                if( section.equals(gSection))
                   bFindSection = true;
             }
             
             else if( bFindSection ) 
             {
                if ( line.indexOf('=') != -1 ) 
                {
                   // The -1 limit keeps trailing empty pieces, so "KEY=a=" yields "a=" rather than
                   // "a".
                   String[] strArray = line.split("=", -1);
                   if ( strArray.length > 0 ) 
                   {
                      key = strArray[0];                     
                      // The first matching line wins; later lines with the same key are not read.
                      if ( key.trim().equals(gKey) ) 
                      {
                         // Everything after the first '=', with any later '=' kept.
                         inResult = "";
                         for ( int i = 1 ; i < strArray.length ; i++ )
                            inResult += (i > 1 ? "=" : "") + strArray[i];
                            
                         break;
                      }
                   }
                }             
             }
             
          }         
          fis.close();
          dis.close();
       } 
       catch (IOException e) 
       {
          e.printStackTrace();
       }   
        
       return inResult;
    }
    
    /**
     * Copies the file line by line to wifisetup.ini in the same directory, then deletes the
     * original and renames the copy over it. A key that is absent is not added, and the file is
     * rewritten unchanged. The file is read and written as UTF-8.
     */
    public void setINI(String sec, String k, String v) 
    {
       File inputFile = new File(mSDFilePath+"/"+mFileName); 
       // The copy always goes to wifisetup.ini beside the setup file, whatever mFileName is, so an
       // existing file of that name is overwritten.
       File outputFile = new File(mSDFilePath+"/wifisetup.ini");
       
       boolean bFindSection = false;              
       String section = null;
       String key = null;
       String val = v;
       
       byte[] temp;
       
       try 
       {          
          FileInputStream fis = new FileInputStream(inputFile);
          BufferedReader dis = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
          FileOutputStream fos = new FileOutputStream(outputFile);     
          String sSection =  "[" + sec + "]";
          String sKey =  k;
                 

          String c = null;
          
          // copy every line to a temporary file, replacing the value of the key in the section
          while((c = dis.readLine()) != null) 
          {
             // Header lines are copied through unchanged and decide whether the lines after them
             // belong to the target section.
             if ( c.startsWith("[") && c.endsWith("]") ) 
             {
                section = c;
                bFindSection = false;
                
                if( section.equals(sSection))
                   bFindSection = true;  
                
                String temp1 = c + '\n';                 
                temp = temp1.getBytes("UTF-8");
                fos.write(temp);
                continue;
             }
             
             else if( bFindSection ) 
             {
                int index = c.indexOf('=');
             
                if( index != -1 ) 
                {               
                   // Every matching line in the section is rewritten, as the loop does not stop at
                   // the first. The key part keeps its spacing and the new value follows '='
                   // directly: "DRIVING_X = 5" with v "7" becomes "DRIVING_X =7".
                   String[] strArray = c.split("=");
                   
                   if ( strArray.length > 0 ) 
                   {
                      key = strArray[0];
                      
                      if ( key.trim().equals(sKey) ) 
                      {
                          c = strArray[0] + "=" + val;
                      }
                   }
                }  
                
                // readLine strips line terminators, so every line, the last one included, is
                // written back ending in a single newline; CRLF lines come out as LF.
                String temp1 = c + '\n';                 
                temp = temp1.getBytes("UTF-8");
                fos.write(temp);
                continue;
             }
             
             String temp1 = c + '\n';                 
             temp = temp1.getBytes("UTF-8");
             fos.write(temp);
          }         
          
          fis.close();
          dis.close();
          fos.close();
          
          // The original is deleted only after the copy has been fully written and closed, and the
          // rename then gives the copy its name.
          inputFile.delete();                        
          outputFile.renameTo(new File(mSDFilePath+"/"+mFileName));                                  
                       
       } 
       catch (IOException e) 
       { 
          e.printStackTrace();
       } 
    }    
    
}
