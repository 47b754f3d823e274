package com.bellator.identity.common.backend.util;

import com.bellator.common.logging.LoggingObject;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * This class provides a way to get a BeanFactory from a list of XML
 * filenames.  Either support for a single filename or comma separated
 * list of filenames to take precedence.
 *
 */
public final class SpringUtil
{
    private static final LoggingObject LOG =
        LoggingObject.createLog(SpringUtil.class);

    private static final String FILENAME_SEPARATOR = ",";

    /**
     * This method loads a list of files and instantiates the beans
     * using the XmlBeanFactory.  A reference is first obtained to the
     * first file and then successive BeanFactories are chained so that
     * they may be referenced by name in later files.
     *
     * @param filenames a comma separated list of XML file names
     */
    public static final BeanFactory createBeanFactoryFromXmlFiles (
        String filenames)
    {
        XmlBeanFactory beanFactory = null;

        // Names are not trimmed: "a.xml, b.xml" loads " b.xml" with a leading space. A null
        // argument fails here, and an empty string yields one empty file name.
        String[] files = filenames.split (FILENAME_SEPARATOR);

        for (int i = 0; i < files.length; i++)
        {
            Resource fileResource = new FileSystemResource (files [i]);

            if (beanFactory == null)
            {
                beanFactory = new XmlBeanFactory (fileResource);
            }
            else
            {
                XmlBeanFactory newBeanFactory = new XmlBeanFactory (fileResource);

                // Each later file becomes a child of the earlier ones. Its beans can reference
                // beans from earlier files, and a bean with the same name in a later file wins.
                newBeanFactory.setParentBeanFactory (beanFactory);

                beanFactory = newBeanFactory;
            }
        }
        
        return new GenericApplicationContext(beanFactory);
    }

}
