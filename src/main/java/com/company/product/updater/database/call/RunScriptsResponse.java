/*
 * Reports how many update changesets a script run executed.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunScriptsResponse {
    private Integer updateChangesetRunCount;
}
