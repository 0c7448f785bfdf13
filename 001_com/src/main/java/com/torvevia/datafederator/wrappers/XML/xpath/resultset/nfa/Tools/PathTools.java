/*
 * Finds the index of the path with the most "/"-separated parts. For example,
 * {"a/b","a/b/c","x/y/z"} gives 1, since ties keep the earliest. An empty array fails at paths[0].
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.Tools;

public class PathTools {
	
	public static final String PATHSEPARATOR = "/";
	
	
	public static int getLongestPathsIndice(String[] paths){
		int indice = 0;
		
		int length = paths[0].split(PathTools.PATHSEPARATOR).length;
		int temp;
		
		for(int i = 1 ; i < paths.length ; i ++){
			temp = paths[i].split(PathTools.PATHSEPARATOR).length;
			if(temp > length){
				indice = i;
				length = temp;
			}
		}
		return indice;
	}

}
