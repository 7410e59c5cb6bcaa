package com.dratavel.edu;

import java.util.List;

/**
 * The reply to the selections request (23), parsed by Gson: the categories and the groups chosen.
 */
public class Selections {
    public List<T2Category> tags;
}
