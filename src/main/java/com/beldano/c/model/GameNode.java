/*
 * Serializable container that pairs a root Tournament and a title with lists of Tournament
 * variations and TeamRequest comments, plus a flag.
 */
package com.beldano.c.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class for storing information about team and team member.
 */
public class GameNode implements Serializable {    
    private Tournament root = null;
    private String title;
    /**
     * The getters return these lists themselves, so callers add and remove entries in place. Both
     * lists start empty and are never replaced.
     */
    private ArrayList<Tournament> variations = new ArrayList<Tournament>();
    private ArrayList<TeamRequest> comments = new ArrayList<TeamRequest>();
    /**
     * Boxed Boolean starting at false. setFlag accepts null, in which case unboxing the getter's
     * result would throw.
     */
    private Boolean flag = false;
    
    public Tournament getRoot() {
        return root;
    }
    
    public void setRoot(Tournament root) {
        this.root = root;
    }
    
    public void setFlag(Boolean flag) {
        this.flag = flag;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public ArrayList<Tournament> getVariations() {
        return variations;
    }
    
    public ArrayList<TeamRequest> getComments() {
        return comments;
    }
    
    public String getTitle() {
        return title;
    }
    
    public Boolean getFlag() {
        return flag;
    }
}
