import com.cyteto.helios.api.AgentAnswer;
import com.cyteto.helios.api.AgentConversation;
import com.cyteto.helios.api.Tool;
import com.cyteto.helios.api.ToolContext;
import com.cyteto.helios.api.ToolParam;
import com.cyteto.helios.api.ToolParamType;
import com.cyteto.helios.api.ToolProvider;
import com.cyteto.helios.coding.simulated.HeliosToolCommand;
import com.cyteto.helios.coding.simulated.SimulatedMachine;
import com.cyteto.helios.config.ConfigLoader;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.runtime.ChatBotRuntime;
import com.cyteto.helios.util.ToolTester;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * helios as a library: serves the .helios packs of a folder with ChatBotRuntime and asks one of
 * them a question with a tool of the caller registered; then tests that tool with ToolTester and
 * runs it as a command of a simulated shell. Settings (the embedding server) come from
 * ./config.properties; the llm-server file a pack names lies beside the packs.
 *
 * <pre>
 * java -cp "001_helios/target/helios-1.0.0.jar:001_helios/target/lib/*" examples/ChatBotExample.java &lt;folder of .helios packs&gt; "&lt;question&gt;"
 * </pre>
 */
public class ChatBotExample {

    /** The caller's own tool provider: one tool that computes the end of a two-year warranty. */
    public static class WarrantyTools implements ToolProvider {

        public String getName() {
            return "warranty";
        }

        public List<Tool> getTools() {
            return List.of(new Tool() {
                public String getName() {
                    return "warranty_end";
                }

                public String getDescription() {
                    return "The last day of the two-year warranty for a date of purchase.";
                }

                public List<ToolParam> getParameters() {
                    return List.of(new ToolParam("purchased", ToolParamType.DATE, "the date of purchase"));
                }

                public String execute(Map<String, String> params, ToolContext context) {
                    LocalDate end = LocalDate.parse(params.get("purchased")).plusYears(2).minusDays(1);
                    return "The warranty of " + context.get("customer") + " ends on " + end + ".";
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        ToolProvider provider = new WarrantyTools();
        Tool tool = provider.getTools().get(0);
        ToolContext context = ToolTester.context().set("customer", "Ada").build();

        HeliosRuntimeConfig config = ConfigLoader.load();
        ChatBotRuntime runtime = new ChatBotRuntime();
        runtime.initialize(new File(args[0]), Files.createTempDirectory("helios-sites").toFile());
        String site = runtime.getSiteNames().iterator().next();
        AgentConversation agent = runtime.createConversation(site, config, runtime.getSiteConfig(site));
        agent.registerTool(tool);
        agent.getBaseContext().set("customer", "Ada");
        AgentAnswer answer = agent.ask(args[1], new ToolContext());
        System.out.println(answer.getText());
        answer.getSources().forEach(source -> System.out.println("  - " + source));
        agent.close();

        String template = ToolTester.toTemplate(provider);
        System.out.println(template);
        System.out.println(ToolTester.execute(provider, template.replaceAll("(?m)^# ", ""), context));

        SimulatedMachine machine = new SimulatedMachine();
        machine.register(new HeliosToolCommand(tool, () -> context, false));
        System.out.print(machine.exec(tool.getName() + " --help", 10).getOutput());
        System.out.print(machine.exec(tool.getName() + " --purchased 2025-03-01", 10).getOutput());
    }
}
