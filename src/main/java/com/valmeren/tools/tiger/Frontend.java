/*
 * Input side of the generator: bound to a backend, it takes source documents, parses them and
 * reports a size that callers can total.
 */
package com.valmeren.tools.tiger;

import org.w3c.dom.Document;

public interface Frontend {


    // methods
    // -----------------------
    public Backend getBackend();

    public void setBackend(Backend backend);

    public int getSize();

    public void addDocument(Document doc) throws GeneratorException;

    public void parse() throws GeneratorException;
}
