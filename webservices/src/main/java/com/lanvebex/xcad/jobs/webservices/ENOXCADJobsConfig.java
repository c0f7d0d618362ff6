/*
 * Registers the jobs and lifecycle REST resource classes returned by getServices under the
 * /resources/xcad application path.
 */
package com.lanvebex.xcad.jobs.webservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Class to register XCAD jobs web services
 * 
 */
@ApplicationPath("/resources/xcad")
public class ENOXCADJobsConfig extends ModelerBase {
	@Override
	public Class<?>[] getServices() {
		return new Class<?>[] { ENOXCADJobsServices.class, ENOXCADLifeCycleRestServices.class };
	}

}
