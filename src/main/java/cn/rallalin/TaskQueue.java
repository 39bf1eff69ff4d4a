package cn.rallalin;

import cn.Arguments;

public class TaskQueue {
	
	/**
	 * Only parses the arguments; no other work is done here.
	 */
	public static void main(String [] args) {

		//Handle arguments and store them in an Argument instance for easy retrieval.
		Arguments.handle(args);
		
		
	}
}
