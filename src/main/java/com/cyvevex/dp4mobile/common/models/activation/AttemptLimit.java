/*
 * Holds one mutable attempt-limit count that starts at 2; setAttemptLimit stores any int
 * unchecked.
 */
package com.cyvevex.dp4mobile.common.models.activation;

public class AttemptLimit {
    
    
    private int attemptLimit = 2;
    
    public AttemptLimit(){
        
    }
    
    public int getAttemptLimit(){
        return this.attemptLimit;
    }

    public void setAttemptLimit(int limit){
        this.attemptLimit = limit;
    }
}
