// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template.plugins.platform;

import com.lorroza.template.PredicateRegistry;
import com.lorroza.template.PredicateTable;

public class ContentPredicates implements PredicateRegistry {

    @Override
    public void registerTo(PredicateTable table) {
    }
}
