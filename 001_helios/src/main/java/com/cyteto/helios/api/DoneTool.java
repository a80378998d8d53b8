package com.cyteto.helios.api;

import java.util.List;
import java.util.Map;

/**
 * The built-in sentinel tool: a call of "done" ends the agent's tool loop, and its "result"
 * parameter is the final answer.
 */
class DoneTool implements Tool {

    @Override
    public String getName() {
        return "done";
    }

    @Override
    public String getDescription() {
        return "Ends the tool use; the parameter result is the final answer to the user.";
    }

    @Override
    public List<ToolParam> getParameters() {
        return List.of( new ToolParam( "result", ToolParamType.STRING, "The final answer to the user" ) );
    }

    @Override
    public String execute( Map<String, String> params, ToolContext context ) {
        return params.get( "result" );
    }
}
