/*
 * Serves chat sessions for sites deployed as .helios archives. initialize stores the archive and
 * data folders, then reload extracts each archive into its own subfolder and records it by base
 * name. Afterwards the lookup methods can resolve that name. Each conversation gets a freshly
 * parsed SiteConfig from the extracted this.site and a runtime config whose data directory points
 * at that site's folder.
 */
package com.cyteto.helios.runtime;

import com.cyteto.helios.api.AgentConversation;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;
import com.cyteto.helios.site.SiteConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runtime service for .helios sites.
 *
 * Scans a directory for .helios files, unpacks them
 * into subdirectories of a data directory, and creates
 * AgentConversation instances on demand with overridden LLM configs.
 */
public class ChatBotRuntime {

    private static final Logger log = LogManager.getLogger(ChatBotRuntime.class);


    private File heliosDir;
    private File dataDir;
    /**
     * Maps an archive's base name, e.g. manual_de for manual_de.helios, to its extracted folder;
     * reload adds or replaces entries but never removes them.
     */
    private final Map<String, File> siteDirs = new HashMap<>();

    public void initialize(File heliosDir, File dataDir) throws IOException, SiteConfigException {
        this.heliosDir = heliosDir;
        this.dataDir = dataDir;
        reload();
    }

    /**
     * Does nothing until initialize has set a heliosDir that is an existing directory.
     */
    public synchronized void reload() throws IOException, SiteConfigException {
        if (heliosDir == null || !heliosDir.isDirectory()) return;
        File[] heliosFiles = heliosDir.listFiles(f ->
                f.isFile() && f.getName().endsWith(".helios"));
        if (heliosFiles == null) return;
        dataDir.mkdirs();

        for (File heliosFile : heliosFiles) {
            String baseName = heliosFile.getName().substring(0,
                    heliosFile.getName().length() - ".helios".length());
            File siteDir = new File(dataDir, baseName);

            // An archive is extracted again only when its modification time is newer than the
            // extracted folder's own; otherwise the existing copy is reused.
            if (siteDir.exists() && heliosFile.lastModified() <= siteDir.lastModified()) {
                log.info("Site '{}' already extracted", siteDir.getName());
            } else {
                log.info("Unpacking {} ...", heliosFile.getName());
                unpack(heliosFile, siteDir);
                log.info("Site '{}' ready", siteDir.getName());
            }

            siteDirs.put(baseName, siteDir);
        }
    }

    /**
     * Creates a new AgentConversation for the given site with overridden LLM configs.
     * Each call produces an independent session.
     */
    public AgentConversation createConversation(String siteName, HeliosRuntimeConfig heliosConfig,
            LlmClientConfig chatLlm, LlmClientConfig plannerLlm) throws IOException, SiteConfigException {

        File siteDir = siteDirs.get(siteName);
        if (siteDir == null) {
            throw new IllegalArgumentException("Unknown site: '" + siteName + "'. Known sites: " + siteDirs.keySet());
        }

        // The config is reparsed on every call, so the LLM overrides below affect only this
        // conversation's copy.
        SiteConfig siteConfig = loadSiteConfigFromDir(siteDir);
        siteConfig.getChat().setSimpleChatServer(chatLlm);
        siteConfig.getChat().setPowerfulAgentServer(plannerLlm);

        return createConversation(siteName, heliosConfig, siteConfig);
    }

    /**
     * Creates a new AgentConversation for the given site using the provided HeliosRuntimeConfig.
     * Each call produces an independent session.
     */
    public AgentConversation createConversation(String siteName, HeliosRuntimeConfig heliosConfig,
            SiteConfig siteConfig) throws IOException, SiteConfigException {

        File siteDir = siteDirs.get(siteName);
        if (siteDir == null) {
            throw new IllegalArgumentException("Unknown site: '" + siteName + "'. Known sites: " + siteDirs.keySet());
        }

        // The caller's config is changed in place, so one instance shared across sites ends up
        // pointing at the site used last.
        heliosConfig.setDataDir(siteDir.getAbsolutePath());
        return new AgentConversation(heliosConfig, siteConfig, false, false);
    }

    /**
     * Loads a SiteConfig for the given site from the extracted directory.
     */
    public SiteConfig getSiteConfig(String siteName) throws IOException, SiteConfigException {
        File siteDir = siteDirs.get(siteName);
        if (siteDir == null) {
            throw new IllegalArgumentException("Unknown site: '" + siteName + "'. Known sites: " + siteDirs.keySet());
        }
        return loadSiteConfigFromDir(siteDir);
    }

    public boolean hasSite(String siteName) {
        return siteDirs.containsKey(siteName);
    }

    public Set<String> getSiteNames() {
        // A read-only view of the live key set, so it reflects later reloads.
        return Collections.unmodifiableSet(siteDirs.keySet());
    }

    public File getHeliosDir() {
        return heliosDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    private static SiteConfig unpack(File heliosFile, File targetDir) throws IOException, SiteConfigException {
        // The old folder is wiped first, so files from an earlier archive version do not survive.
        if (targetDir.exists()) {
            deleteDirectory(targetDir);
        }
        targetDir.mkdirs();

        byte[] siteYmlBytes = null;

        try (JarInputStream jis = new JarInputStream(new FileInputStream(heliosFile))) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    jis.closeEntry();
                    continue;
                }
                if ("this.site".equals(name)) {
                    siteYmlBytes = jis.readAllBytes();
                } else {
                    File outFile = new File(targetDir, name);
                    // reject entries that would escape the extraction directory
                    if (!outFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Entry outside target directory: " + name);
                    }
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        jis.transferTo(fos);
                    }
                }
                jis.closeEntry();
            }
        }

        if (siteYmlBytes == null) {
            throw new SiteConfigException("No this.site found in " + heliosFile.getName());
        }

        // Unlike HeliosPackLoader.load, this.site is also written to disk, because
        // loadSiteConfigFromDir rereads it from there for each conversation.
        Files.write(new File(targetDir, "this.site").toPath(), siteYmlBytes);

        File baseDir = heliosFile.getAbsoluteFile().getParentFile();
        return SiteConfigLoader.loadSite(siteYmlBytes, baseDir);
    }

    private SiteConfig loadSiteConfigFromDir(File siteDir) throws IOException, SiteConfigException {
        File thisSite = new File(siteDir, "this.site");
        // A site folder with no this.site, for example one whose extraction failed partway, is
        // reported as a config error.
        if (!thisSite.exists()) {
            throw new SiteConfigException("this.site not found in " + siteDir.getAbsolutePath());
        }
        byte[] bytes = Files.readAllBytes(thisSite.toPath());
        // Paths in this.site resolve against the folder of the archives, as in unpack.
        File baseDir = heliosDir.getAbsoluteFile();
        return SiteConfigLoader.loadSite(bytes, baseDir);
    }

    /**
     * Recursion removes a folder's contents before the folder itself, since File.delete works only
     * on empty directories.
     */
    private static void deleteDirectory(File dir) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
        dir.delete();
    }
}
