/*
 * Routes the JDBC connector's trace messages to one shared logger, mapping a numeric level to the
 * matching logger call and skipping it when that level is disabled.
 */
package com.valmeren.applicationconnector.xqyjdbc;

import com.valmeren.util.logger.CordysLogger;

public class Trace
{
    static CordysLogger jdbcLogger= CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.JDBCService");
    
    
    /**
     * Levels 1 to 5 map to debug, info, warn, error and fatal, and each branch checks its level
     * before building the message, so a disabled level costs no string concatenation; for example
     * trace("commit()","failed",4) logs "Method - commit():- failed" at error.
     */
    static void trace(String methodName,String comment,int level) 
    {
        
        
            switch(level)
            {
                //DEBUG
                case 1  :   
                            if(jdbcLogger.isDebugEnabled())
                                jdbcLogger.debug("Method - "+methodName+":- "+comment);
                            break;
                //INFO
                case 2  :  
                            if(jdbcLogger.isInfoEnabled())
                                jdbcLogger.info("Method - "+methodName+":- "+comment);
                            break;
                //WARNING
                case 3  :   
                            if(jdbcLogger.isWarningEnabled())
                                jdbcLogger.warn("Method - "+methodName+":- "+comment);
                            break;
                //ERROR
                case 4  :   
                            if(jdbcLogger.isErrorEnabled())
                                jdbcLogger.error("Method - "+methodName+":- "+comment);
                            break;
                //FATAL
                case 5  :   
                            if(jdbcLogger.isFatalEnabled())
                                jdbcLogger.fatal("Method - "+methodName+":- "+comment);
                            break;
                            
                // Any other level, including 0 or a negative value, logs nothing.
                default :   break;   
            }
    }
    
    
}
