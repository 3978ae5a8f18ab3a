/*
 * Holds screen flags, a page index and count, and an HttpRequest for titleText; setters store
 * values unchecked.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

public class ScreenOptions {

    private boolean closable = false;
    private boolean scrollable = false;
    private boolean animated = false;
    /**
     * pageIndex starts at 0 of a pageCount of 2; nothing keeps the index below the count, so
     * setPageIndex(5) with a count of 2 is stored as is.
     */
    private int pageIndex = 0;
    private int pageCount = 2;
    private HttpRequest titleText = new HttpRequest();

    public ScreenOptions(){

    }

    public int getPageCount(){
        return this.pageCount;
    }

    public int getPageIndex(){
        return this.pageIndex;
    }

    /**
     * Same object on every call; with no setter, titleText is changed by mutating it.
     */
    public HttpRequest getTitleText(){
        return this.titleText;
    }

    public boolean isScrollable(){
        return this.scrollable;
    }

    public boolean isAnimated(){
        return this.animated;
    }

    public boolean isClosable(){
        return this.closable;
    }

    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }

    public void setAnimated(boolean animated){
        this.animated = animated;
    }

    public void setPageCount(int count){
        this.pageCount = count;
    }

    public void setPageIndex(int index){
        this.pageIndex = index;
    }

    public void setClosable(boolean closable){
        this.closable = closable;
    }
}
