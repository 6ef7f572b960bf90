// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

// The template language here has no predicates; registries are accepted and may add nothing.
public class PredicateTable {

    public void register(PredicateRegistry registry) {
        registry.registerTo(this);
    }
}
