/*
 * Holds a view path string and the view's index in its parent, printed by toString as path[index].
 */
package com.za.data;

/**
 * View 路径及其在父容器中的下标
 */
public class ViewPath {
    String viewPath;
    int index;

    public ViewPath(String viewPath, int index) {

        this.viewPath = viewPath;
        this.index = index;
    }


    @Override
    public String toString() {
        return this.viewPath + "["+index+"]";
    }
}
