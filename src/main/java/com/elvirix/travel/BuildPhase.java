/*
 * Maps the three build phases to the numbers 1 to 3 and back.
 */
package com.elvirix.travel;

public enum BuildPhase {
    Debug(1),
    Stage(2),
    Release(3);

    int value;

    private BuildPhase(int value) {
        this.value = value;
    }

    /**
     * Any number other than 1, 2 or 3 gives null.
     */
    public static BuildPhase findByValue(int value) {
        BuildPhase res = null;
        switch (value) {
        	case 1:
        		res = Debug;
        		break;
        
        	case 2:
        		res = Stage;
        		break;
        
        	case 3:
        		res = Release;
        		break;
        
        }
        return res;
    }
}
