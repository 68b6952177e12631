package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import java.util.List;

/**
 * Shown implementations read from root instead of their own inherited store, and append to values.
 */
public interface ICondition {
    /**
     * Adds the error analysis results for the collected data to the list.
     *
     * @param root
     *      collected error analysis data.
     * @param values
     *      list the result texts are added to.
     */
    void query(ErrorAnalysisDataStore root, List<String> values);
}
