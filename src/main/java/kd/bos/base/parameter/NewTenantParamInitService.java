/*
 * A lifecycle service whose start runs NewTenantParamConfig.init and logs any exception instead of
 * propagating it. stop does nothing, and isStarted reports the flag that start sets in its finally
 * block.
 */
package kd.bos.base.parameter;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description 新增租户参数初始化服务
 **/
public class NewTenantParamInitService implements Service {
    private static Log log = LogFactory.getLog(NewTenantParamInitService.class);
    private boolean started;
    @Override
    public String getName() {
        return "NewTenantParamInitService";
    }

    @Override
    public void start(){
        try{
            NewTenantParamConfig.init();
        }catch (Exception e){
            log.error("NewTenantParamInitService error ", e);
        }finally {
            // Set even when init fails, so isStarted reports true then too.
            started = true;
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted(){
        return started;
    }
}
