package com.veldevel.backup.core.model.page;

import org.springframework.data.domain.Sort;

/**
 * An unsorted page request of a page number (from 0) and a page size, for queries sent to a
 * cluster.
 */
public class PageRequest extends org.springframework.data.domain.PageRequest {

    public PageRequest(int page, int size) {
        super(page, size, Sort.unsorted());
    }
}
