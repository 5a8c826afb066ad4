/* Stand-in for Cling: the AVTransport GetPositionInfo action; its answer goes to received. */
package org.teleal.cling.support.avtransport.callback;

import java.util.Map;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {
	public GetPositionInfo(Service service) {
		super(service, "GetPositionInfo");
	}

	@Override
	public void success(ActionInvocation invocation) {
		Map<String, String> out = invocation.getOutput();
		// Only TrackDuration and RelTime are kept, where Cling's PositionInfo also holds track URI
		// and metadata.
		received(invocation, new PositionInfo(out.get("TrackDuration"), out.get("RelTime")));
	}

	public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
