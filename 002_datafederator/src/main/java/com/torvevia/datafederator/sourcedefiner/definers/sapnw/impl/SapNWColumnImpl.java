package com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl;

import com.torvevia.datafederator.sourcedefiner.Column;
import com.torvevia.datafederator.sourcedefiner.impl.ColumnImpl;

/**
 * Class which represents a column. This class may be derived to store extra data
 */
class SapNWColumnImpl extends ColumnImpl  implements
        Column
{
    
}
