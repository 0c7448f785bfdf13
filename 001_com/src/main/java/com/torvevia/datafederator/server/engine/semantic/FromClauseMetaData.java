package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;

/**
 * From clause meta-data.
 * 
 */
public class FromClauseMetaData 
{
        /**
         * Instantiates a new from clause meta data.
         */
        public FromClauseMetaData() 
        {
        }
        
        /**
         * Sets the alias.
         *
         * @param alias the new alias
         */
        public void setAlias(final String alias)
        {
                // Stored as given; null is allowed and means no alias has been set.
                this.alias= alias;
        }
        
        /**
         * Gets the alias.
         *
         * @return the alias
         */
        public String getAlias()
        {
                return this.alias;
        }
        
        /**
         * Sets the meta data.
         *
         * @param metadata the new meta data
         */
        public void setMetaData(QueryNodeMetadata metadata)
        {
            // The metadata object is shared, not copied, so changes to it are seen by every
            // holder.
            this.metadata= metadata;
        }
        
        /**
         * Gets the meta data.
         *
         * @return the meta data
         */
        public QueryNodeMetadata getMetaData()
        {
            return this.metadata;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
                // Throws NullPointerException if no qualified name has been set.
                return "NAME: " + qualifiedName.toString();
        }
        
        /**
         * Gets the type.
         *
         * @return the type
         */
        public int getType()
        {
                // Stays -1 until setType is called, which marks an unset type.
                return type;
        }
        
        /**
         * Sets the type.
         *
         * @param type the new type
         */
        public void setType(final int type)
        {
                this.type = type;
        }
        
        /**
         * Gets the qualified name.
         *
         * @return the qualified name
         */
        public QualifiedName getQualifiedName()
        {
                return qualifiedName;
        }
        
        /**
         * Sets the qualified name.
         *
         * @param qualifiedName the new qualified name
         */
        public void setQualifiedName(QualifiedName  qualifiedName)
        {
                // Stored as given; toString depends on this being set first.
                this.qualifiedName = qualifiedName;
        }
        
        /**
         * Qualified name.
         */
        private QualifiedName qualifiedName;
        
        /**
         * Metadata.
         */
        private QueryNodeMetadata metadata;
        
        /**
         * Alias.
         */
        private String alias;
        
        
        /**
         * Type.
         */
        private int type= -1;
}
