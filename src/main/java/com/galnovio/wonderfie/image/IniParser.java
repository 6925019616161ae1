/*
 * Reads INI-style text into a map from section name to Properties. Each trimmed line is either a
 * [name] header that selects a section or a key=value pair stored in the current one; other lines,
 * and pairs before any header, are dropped.
 */
package com.galnovio.wonderfie.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class IniParser {	
	
	protected HashMap<String,Properties> sections = new HashMap<String,Properties>();

	private transient String currentSection;

	private transient Properties current;
	
	public void load(InputStream inputFile) throws IOException { 
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile));

		String line;
	
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.matches("\\[.*\\]")) {
				currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
				// A repeated header reuses the existing Properties, so its keys merge and later
				// values overwrite.
				if (sections.containsKey(currentSection)) {
					current = sections.get(currentSection);
				} else {
					current = new Properties();
				}		        
				sections.put(currentSection, current);
			} else if (line.matches(".*=.*")) {
				// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; spaces
				// around '=' are kept, so "k = v" gives "k " and " v".
				int i = line.indexOf('=');				
				String name = line.substring(0, i);
				String value = line.substring(i + 1);							
				if(current != null) current.setProperty(name, value);
			}
		}
		reader.close();
		
	}
	
	
}
