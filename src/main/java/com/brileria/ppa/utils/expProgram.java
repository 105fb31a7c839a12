/*
 * Holds one program's twelve integer fields. Every setter parses a string with Integer.parseInt,
 * so text that is not a plain decimal integer throws NumberFormatException and leaves the field
 * unchanged.
 */
package com.brileria.ppa.utils;

/**
 * One timed program: id, loops, delay, space and exposure as hours, minutes and seconds, and the
 * 1-based id of the program that follows (0: none). Setters take the text read from exp.txt or a
 * spinner.
 */
public class expProgram {
    /**
     * All fields start at 0 until set, so a fresh instance has a goToId of 0, meaning no program
     * follows.
     */
    private int id, loops, dlH, dlM, dlS, spH, spM, spS, exH, exM, exS, goToId;

    public int getId() { return id; }
    /**
     * parseInt accepts a sign and leading zeros, so "07" gives 7 and "-1" gives -1. It rejects
     * spaces and "", which throw.
     */
    public void setId(String id) { this.id = Integer.parseInt(id); }
    public int getLoops() { return loops; }
    public void setLoops(String loops) { this.loops = Integer.parseInt(loops); }
    public int getDlH() { return dlH; }
    public void setDlH(String dlH) { this.dlH = Integer.parseInt(dlH); }
    public int getDlM() { return dlM; }
    public void setDlM(String dlM) { this.dlM = Integer.parseInt(dlM); }
    public int getDlS() { return dlS; }
    public void setDlS(String dlS) { this.dlS = Integer.parseInt(dlS); }
    public int getSpH() { return spH; }
    public void setSpH(String spH) { this.spH = Integer.parseInt(spH); }
    public int getSpM() { return spM; }
    public void setSpM(String spM) { this.spM = Integer.parseInt(spM); }
    public int getSpS() { return spS; }
    public void setSpS(String spS) { this.spS = Integer.parseInt(spS); }
    public int getExH() { return exH; }
    public void setExH(String exH) { this.exH = Integer.parseInt(exH); }
    public int getExM() { return exM; }
    public void setExM(String exM) { this.exM = Integer.parseInt(exM); }
    public int getExS() { return exS; }
    public void setExS(String exS) { this.exS = Integer.parseInt(exS); }
    public int getGoToId() { return goToId; }
    public void setGoToId(String goToId) { this.goToId = Integer.parseInt(goToId); }
}
