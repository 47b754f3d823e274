/*
 * Builds an iptables policy script from a policy enforcer descriptor, runs it with /bin/sh, and
 * keeps the last good script and the descriptor on disk. createPolicy first overwrites the
 * descriptor's active, inline and connection-tracking flags from the local manager configuration.
 * It then indexes the descriptor's lists by id into maps handed to the IPTablesUtil, and has that
 * utility fill in the template text. enforcePolicy writes the result to a temp file and runs it.
 * It then moves the file onto the save script path, or on failure re-runs that saved script to
 * restore the previous rules, and finally writes the descriptor as XML through the shared JAXB
 * context. The file names, command runner and IPTablesUtil come from setters, as wired by the
 * Spring bean named policyUtil in main, and must be set before any of these methods run.
 */
package com.bellator.identity.common.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.service.PolicyEnforcerServiceException;
import com.bellator.identity.common.data.DefaultProtocol;
import com.bellator.identity.common.data.DefaultSimpleApplication;
import com.bellator.identity.common.data.DefaultSimpleNetwork;
import com.bellator.identity.common.data.DefaultSimplePolicy;
import com.bellator.identity.common.data.DefaultSimpleUser;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.SavedPolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimpleApplication;
import com.bellator.identity.common.data.SimpleNetwork;
import com.bellator.identity.common.data.SimplePolicy;
import com.bellator.identity.common.data.SimplePolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimpleUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.springframework.beans.factory.BeanFactory;

/**
 * Utility to perform operations on policies
 *
 */
public class PolicyUtil extends LoggingObject
{
    /**
     * Receives the id maps from createPolicy and generates the policy text; the maps stay set on
     * it after createPolicy returns.
     */
    protected IPTablesUtil iptablesUtil;
    /**
     * Path of the XML descriptor read by loadDescriptor and replaced by saveDescriptor.
     */
    protected String policySaveFilename;
    /**
     * Path of the shell script that archivePolicy moves each new policy onto; rollbackPolicy runs
     * this same file, so it always holds the last policy that was archived.
     */
    protected String policySaveScriptFilename;
    protected String policyTemplateFilename;
    protected String policyNoConnTrackTemplateFilename; 
    protected String policyExternalTemplateFilename;
    /**
     * Runs every shell command here: the policy script, the rollback script, the mv, and the
     * manager configuration query.
     */
    protected SystemCommandDao systemCommandDao;
    /**
     * Bound to every class in the data package, so the descriptor types can be marshalled and
     * unmarshalled.
     */
    private JAXBContext context = null;


    public PolicyUtil ()
    {
    	// If the context cannot be created, the error is logged and printed, and construction
    	// still completes with context left null.
    	try {
	    	context = JAXBContext.newInstance(
	    		"com.bellator.identity.common.data");
    	}
    	catch (JAXBException e) {
    		error("Failed to create context for service factory", e);
    		e.printStackTrace();
    	}
    }

    /**
     * Activate the provided policy and save it off
     *
     * @param policy string
     * @throws PolicyEnforcerServiceException
     */
    protected void activateAndSavePolicy (String policy)
        throws PolicyEnforcerServiceException
    {
        // The temp file is written before the try block, so a write failure (code 1606) propagates
        // without any rollback.
        String tempFile = writePolicyToTempFile(policy);

        try
        {
            // Activation runs before archiving, so only a script that exited with 0 ever replaces
            // the saved script.
            activatePolicy(tempFile);

            archivePolicy(tempFile);
        }
        catch (PolicyEnforcerServiceException e)
        {
            // Running the previously saved script restores the prior rules if activation or
            // archiving fails. If rollback itself fails, its exception (1610) propagates instead
            // of the one caught here.
            rollbackPolicy();

            // re-throw the exception caught for proper error handling
            throw e;
        }

        // After a successful archive the mv has already moved the temp file away, so this call
        // usually finds nothing and does nothing.
        removeFileIfExists(tempFile);
    }

    /**
     * Activate the policy saved in the provided file
     *
     * @param policyScriptFile
     * @throws PolicyEnforcerServiceException
     */
    protected void activatePolicy (String policyScriptFile)
        throws PolicyEnforcerServiceException
    {
        if(isDebugEnabled())
        {
            debug("activatePolicy: Attempting to run " +
                "command `/bin/sh " + policyScriptFile + "`");
        }

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer  = new StringBuffer();
        // The script's exit status alone decides success; stdout and stderr are collected only so
        // they can go into the exception message.
        int exitCode = systemCommandDao.executeCommand(
            "/bin/sh " + policyScriptFile, outputBuffer, errorBuffer, true);

        if(isDebugEnabled())
        {
            debug("activatePolicy: Finished running command `/bin/sh " +
                policyScriptFile + "`");
        }

        if (exitCode != 0)
        {
            error("activatePolicy: Execution of temporary policy script file " +
                policyScriptFile + " returned " + exitCode);
            // Stdout and stderr are joined with no separator into one IOException message under
            // code 1607.
            throw new PolicyEnforcerServiceException(
                1607, 
                new IOException("policy command output: " + 
                outputBuffer.toString() + errorBuffer.toString()));
        }
    }

    /**
     * Create the iptables policy from the given descriptor
     * @param descriptor SimplePolicyEnforcerDescriptor
     * @return the iptables policy
     * @exception ServiceException
     */
    public String createPolicy (SimplePolicyEnforcerDescriptor descriptor)
        throws ServiceException
    {
        // This must run first: it mutates the descriptor's flags before generatePolicy reads them,
        // so flags set by the caller (for example through createDefaultDescriptor) are replaced by
        // the local mode.
        readLocalModeInformation(descriptor);
                
        // Each descriptor list becomes an id-to-object map. The raw Map variable is reused for all
        // five lists, and every map is handed to iptablesUtil before the next one is built.
        Map temp = createMap(descriptor.getPolicyNodes());

        if(isTraceEnabled())
        {
            trace("Policy nodes map has keys: " +
                Arrays.deepToString(temp.keySet().toArray()));
            trace("Policy nodes map has values: " +
                Arrays.deepToString(temp.values().toArray()));
        }

        // The maps must all be set before generatePolicy is called, since that call receives only
        // the descriptor and the template text.
        iptablesUtil.setPolicyNodeMap(temp);
        
        temp = createMap(descriptor.getApplications());

        if(isTraceEnabled())
        {
            trace("Applications map has keys: " +
                Arrays.deepToString(temp.keySet().toArray()));
            trace("Applications map has values: " +
                Arrays.deepToString(temp.values().toArray()));
        }

        iptablesUtil.setApplicationMap(temp);

        temp = createMap(descriptor.getDomainMembers());
        
        if(isTraceEnabled())
        {
            trace("Identities map has keys: " +
                Arrays.deepToString(temp.keySet().toArray()));
            trace("Identities map has values: " +
                Arrays.deepToString(temp.values().toArray()));
        }

        iptablesUtil.setDomainMemberMap(temp);

        temp = createMap(descriptor.getTimeWindows());

        if(isTraceEnabled())
        {
            trace("Time windows map has keys: " +
                Arrays.deepToString(temp.keySet().toArray()));
            trace("Time windows map has values: " +
                Arrays.deepToString(temp.values().toArray()));
        }

        iptablesUtil.setTimeWindowMap(temp);
        temp = createMap(descriptor.getServiceLevels());

        if(isTraceEnabled())
        {
            trace("Service levels map has keys: " +
                  Arrays.deepToString(temp.keySet().toArray()));
            trace("Service levels map has values: " +
                  Arrays.deepToString(temp.values().toArray()));
        }

        iptablesUtil.setServiceLevelMap(temp);
        
        // The template is read from disk on every call, so edits to the template file take effect
        // on the next build.
        return iptablesUtil.generatePolicy(descriptor,
                                           loadPolicyTemplate(descriptor));
    }

    /**
     * Create the current policy from the given descriptor, enforce it and
     * save the descriptor
     * @param descriptor SimplePolicyEnforcerDescriptor
     * @exception ServiceException
     */
    public void enforcePolicy (SimplePolicyEnforcerDescriptor descriptor)
        throws ServiceException
    {
        // The descriptor is saved only after the policy has run and been archived; any failure
        // before that leaves the old XML file untouched.
        activateAndSavePolicy(createPolicy(descriptor));
        // saveDescriptor also strips transient policies from this same descriptor object, so the
        // caller sees the filtered list afterwards.
        saveDescriptor(descriptor);
    }

    /* 
     * read in local mode settings at run time and update the policy settings
     * so that any internal state for the local host is respected
     */
    private void readLocalModeInformation (
        SimplePolicyEnforcerDescriptor descriptor)
    {
        // The command's output is parsed as key=value lines. If the command exits non-zero, a
        // RuntimeException comes from executeCommand and aborts createPolicy.
        HashMap<String, String> modes = readConsoleValues(
            new String[] {"/opt/tnt/bin/mgrconfig", "-e \"show policy raw\""});

        if(isDebugEnabled())
        {
            debug("Mode information: " + modes);
        }

        // All three flags are cleared first, so any mode key that is missing or holds another
        // value leaves its flag off.
        descriptor.setPolicyActive(false);
        descriptor.setInline(false);
        descriptor.setConnectionsTracked(false);
        
        if (modes != null)
        {
            // Matches are exact and case-sensitive. For example, POLMODE=enforce turns active on,
            // while POLMODE=Enforce or POLMODE=monitor leaves it off.
            if(StringUtil.defined(modes.get("POLMODE")) &&
                modes.get("POLMODE").equals("enforce"))
            {
                descriptor.setPolicyActive(true);
            }

            if(StringUtil.defined(modes.get("POLICYMON")) &&
                modes.get("POLICYMON").equals("inline"))
            {
                descriptor.setInline(true);
            }

            if(StringUtil.defined(modes.get("POLICYENF")) &&
                modes.get("POLICYENF").equals("stateful"))
            {
                descriptor.setConnectionsTracked(true);
            }
        }

        if(isDebugEnabled())
        {
            debug("Descriptor post local mode info load: active = " +
                descriptor.isPolicyActive() +
                ", inline = " + descriptor.isInline() +
                ", conns tracked = " + descriptor.isConnectionsTracked());
        }
    }

    /*
     * Read in the key=value console values printed by the given command
     */
    private HashMap<String, String> readConsoleValues (String[] cmds)
    {
        HashMap<String, String> consoleValues = new HashMap<String, String>();
        StringBuffer out = new StringBuffer();

        executeCommand(out, cmds);

        String values = out.toString();
        // Example: output "POLMODE=enforce\nPOLICYMON=inline" gives {POLMODE=enforce,
        // POLICYMON=inline}. Empty output yields one empty line, which stores the key "" with
        // value "".
        String[] lines = values.split("\n");
        String curValue = null;

        for(String line : lines)
        {
            // Only the text between the first and second '=' is kept, so "A=b=c" stores b.
            // String.split drops trailing empty parts, so "A=" has length 1 and stores "".
            String[] keyValue = line.split("=");
            if(keyValue.length > 1)
            {
                curValue = keyValue[1];
            }
            else
            {
                curValue = "";
            }
            // A repeated key is overwritten, so the last line with that key wins.
            consoleValues.put(keyValue[0], curValue);
        }

        return consoleValues;
    }

    /*
     * Execute the given command and get its output
     */  
    private void executeCommand (StringBuffer out, String[] cmds)
    {
        try
        {
            int rv = 0;
            // Standard error is not captured here; only standard output is appended to out.
            rv = systemCommandDao.executeCommand(cmds, out, 
                (StringBuffer)null, true);

            if(rv != 0)
            {
                String cmdOutput = "";
                for(String cmd : cmds)
                {
                    cmdOutput += " " + cmd;
                }

                error("Failed executing command: " + cmdOutput);
                // This IOException is caught by the catch below and wrapped, so every failure,
                // including a non-zero exit, reaches the caller as a RuntimeException.
                throw new IOException("Error running manager configuration");
            }
        }
        catch(Exception e)
        {
            error("Error", e);
            throw new RuntimeException("Error running manager configuration", e);
        }
    }
    
    /*
     * Based upon id's get, create a map of objects to their id's
     */
    private Map createMap (List list)
    {
        // A null list gives an empty map rather than null, so the IPTablesUtil setters always
        // receive a map.
        HashMap map = new HashMap();

        if (list != null)
        {
            Iterator i = list.iterator();

            while (i.hasNext())
            {
                Object data = i.next();

                Method getId = null;

                try
                {
                    // getId is looked up reflectively on each element's runtime class, so the list
                    // may mix types as long as each has a public no-argument getId.
                    if ((getId = data.getClass().getMethod("getId", null)) 
                        != null)
                    {
                        // The key is whatever getId returns, boxed for primitives. Two elements
                        // with the same id keep only the later one.
                        map.put(getId.invoke(data, null), data);
                    }
                }
                catch (NoSuchMethodException e)
                {
                    // An element without getId is logged and left out; the remaining elements are
                    // still mapped.
                    error ("Object in createMap does not have getId method");
                }
                catch (InvocationTargetException e)
                {
                    error ("Failed to execute getId method on object in createMap", e);
                }
                catch (IllegalAccessException e)
                {
                    error ("Failed to execute getId method on object in createMap", e);
                }
            }
        }

        return map;
    }

    /**
     * Load a descriptor from xml
     * @return saved descriptor (can be null)
     * @exception PolicyEnforcerServiceException
     */
    public SimplePolicyEnforcerDescriptor loadDescriptor()
        throws PolicyEnforcerServiceException
    {
        SimplePolicyEnforcerDescriptor descriptor = null;

        try
        {
            // A missing file is not an error: the method returns null, which main reports as no
            // policy available.
            File policyFile = new File(policySaveFilename);

            if(policyFile.exists())
            {
                descriptor = (SimplePolicyEnforcerDescriptor)
                    context.createUnmarshaller().unmarshal(policyFile);

                if(isDebugEnabled())
                {
                    debug("loadDescriptor: read meta policy from " +
                        "file " + policySaveFilename);
                }
            }
        }
        catch (JAXBException e)
        {
            // An unreadable or malformed XML file fails with 1612, the same code saveDescriptor
            // uses for write failures.
            throw new PolicyEnforcerServiceException(
                1612, e);
        }

        return descriptor;
    }

    /**
     * Load the policy template
     * @param descriptor SimplePolicyEnforcerDescriptor
     * @return templateBuffer
     */
    protected String loadPolicyTemplate (
        SimplePolicyEnforcerDescriptor descriptor)
        throws PolicyEnforcerServiceException
    {
        BufferedReader is = null;

        try
        {
            descriptor.isPolicyActive();
            // The configured template file is used for every descriptor, whatever its flags.
            String templateFileName = policyTemplateFilename;
            
            if(isDebugEnabled())
            {
                debug("loadPolicyTemplate: loading template from iptables " +
                    "template file " + templateFileName);
            }

            is = new BufferedReader (new FileReader (templateFileName));
        }
        catch (FileNotFoundException e)
        {
            // A missing template file fails with 1601, before any reading starts.
            throw new PolicyEnforcerServiceException(
                1601, e);
        }

        int len = 0;
        char[] cBuffer = new char[1024];
        StringBuffer sBuffer = new StringBuffer();

        try
        {
            // The file is read in 1024-char chunks until read returns -1. For example, a 2500-char
            // file is read as 1024, 1024 and 452.
            while((len = is.read(cBuffer)) != -1)
            {
                sBuffer.append(cBuffer, 0, len);
            }

            is.close();
        }
        catch (IOException e)
        {
            // A read error fails with 1602.
            throw new PolicyEnforcerServiceException(
                1602, e);
        }

        return sBuffer.toString();
    }

    /**
     * Main method for performing policy utility
     * @param argv
     */
    public static void main (String [] argv)
    {
        // -c takes a comma-separated list of Spring XML files; the other options are flags.
        Options options = new Options();

        options.addOption("c", true, "specify spring configuration files");
        options.addOption("h", false, "print this help information");
        options.addOption("d", false, "create default policy");
        options.addOption("e", false, "use external when creating default " +
            "policy");
        options.addOption("t", false, "use no connection tracking when " +
            "creating default policy");
        options.addOption("m", false, "use monitoring mode when creating " +
            "default policy");
        options.addOption("w", false, "simply write iptables commands instead " +
            "of enforcing");

        CommandLineParser parser = new PosixParser();
 
        try
        {
            // parse the command line arguments
            CommandLine cmd = parser.parse(options, argv);

            // -h prints usage and exits with 0 before any configuration is loaded.
            if(cmd.hasOption("h"))
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("policy", options);

                System.exit(0);
            }
            else if(!cmd.hasOption("d") && 
                (cmd.hasOption("e") || cmd.hasOption("t") || cmd.hasOption("m")))
            {
                System.err.println("Must specify option -d to use default " +
                    "policy modifiers");
                System.exit(1);
            }

            String configFiles = cmd.getOptionValue("c");

            // Later files in the -c list are chained onto earlier ones, so their beans can refer
            // to beans defined earlier.
            BeanFactory factory =
                SpringUtil.createBeanFactoryFromXmlFiles(configFiles);

            PolicyUtil util = (PolicyUtil)factory.getBean("policyUtil");

            SimplePolicyEnforcerDescriptor descriptor = null;

            if(cmd.hasOption("d"))
            {
                // set the policy modifiers
                descriptor = util.createDefaultDescriptor(!cmd.hasOption("e"),
                    !cmd.hasOption("t"), !cmd.hasOption("m"));
            }
            else
            {
                // Without -d, the last descriptor saved by saveDescriptor is used; null means none
                // was saved.
                descriptor = util.loadDescriptor();
            }

            if (descriptor != null)
            {
                if(cmd.hasOption("w"))
                {
                    // With -w the generated script is archived without being run, and the
                    // descriptor file is not rewritten.
                    String tempFileName =
                        util.writePolicyToTempFile(util.createPolicy(
                            descriptor));
                    util.archivePolicy(tempFileName);
                }
                else
                {
                    // Runs, archives and saves, with rollback to the previously saved script if
                    // the run or the move fails.
                    util.enforcePolicy (descriptor);
                }
            }
            else
            {
                System.err.println("Policy to enforce not available");
            }
        }
        catch (Exception e)
        {
            // Every failure, including configuration and parse errors, is printed here, and main
            // then returns normally rather than calling System.exit.
            System.err.println("Error occured using policy utility");
            e.printStackTrace();
        }
    }

    /**
     * Remove the file with the given name if it exists
     *
     * @param fileName String
     * @throws PolicyEnforcerServiceException
     */
    protected void removeFileIfExists (String fileName)
        throws PolicyEnforcerServiceException
    {
        File file = new File(fileName);

        // A file that does not exist is treated as already removed.
        if(file.exists())
        {
            if(!file.delete())
            {
                // Fails with 1611 when File.delete reports that it could not remove the file.
                throw new PolicyEnforcerServiceException(
                    1611, 
                    new IOException("Failed to delete file " + fileName));
            }
        }
    }

    /**
     * Rollback the saved policy in the given filename
     */
    protected void rollbackPolicy ()
        throws PolicyEnforcerServiceException
    {
        File rollbackPolicy = new File (policySaveScriptFilename);

        // Without a saved script there is nothing to restore, so rollback fails with 1610 instead
        // of running a shell on a missing file.
        if(!rollbackPolicy.exists())
        {
            error("rollbackPolicy: Policy rollback failed due to missing " +
                "policy save script: " + policySaveScriptFilename);
            throw new PolicyEnforcerServiceException(
                1610, 
                new IOException("missing policy save script: " + 
                policySaveScriptFilename)); 
        }
   
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        // Runs the last archived policy, putting back the rules that were in force before the
        // failed attempt.
        int exitCode = systemCommandDao.executeCommand(
            "/bin/sh " + policySaveScriptFilename, outputBuffer, errorBuffer, 
            true);

        if (exitCode != 0)
        {
            error("rollbackPolicy: Execution of saved policy script file " +
                policySaveScriptFilename + " returned " + exitCode + ". " +
                "Policy rollback failed");
            // A non-zero exit from the saved script also uses code 1610, with its combined output
            // as the cause.
            throw new PolicyEnforcerServiceException(
                1610, 
                new IOException("recovery policy command output: " + 
                outputBuffer.toString() + errorBuffer.toString()));
        }
    }

    /**
     * Write the descriptor to the a xml file
     *
     * @param descriptor SimplePolicyEnforcerDescriptor
     * @throws PolicyEnforcerServiceException
     */
    public void saveDescriptor (SimplePolicyEnforcerDescriptor descriptor)
        throws PolicyEnforcerServiceException
    {
        try
        {

            // The old XML file is deleted first, so if marshalling then fails, no saved descriptor
            // remains.
            removeFileIfExists(policySaveFilename);

            File policyFile = new File(policySaveFilename);

            // remove transient policies
            descriptor.setPolicies((List)descriptor.getPolicies().stream().
                filter(p -> !p.isTransient()).collect(Collectors.toList()));

            // The descriptor is wrapped in SavedPolicyEnforcerDescriptor before marshalling, and
            // loadDescriptor casts what it reads back to SimplePolicyEnforcerDescriptor.
            context.createMarshaller().marshal(
                new SavedPolicyEnforcerDescriptor (descriptor), 
                new FileOutputStream(policyFile));

            if(isDebugEnabled())
            {
                debug("saveDescriptor: wrote meta policy to file " +
                    policySaveFilename);
            }
        }
        catch (IOException e)
        {
            throw new PolicyEnforcerServiceException(
                1612, e);
        }
        catch (JAXBException e)
        {
            throw new PolicyEnforcerServiceException(
                1612, e);
        }
    }

    /**
     * Archive off the temporary file to a more permanent location
     *
     * @param tempFile String
     * @throws PolicyEnforcerServiceException
     */
    protected void archivePolicy (String tempFile)
        throws PolicyEnforcerServiceException
    {
        if(isDebugEnabled())
        {
            debug("savePolicy: attempting to move temp file " + tempFile +
                " to save file " + policySaveScriptFilename);
        }

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        // mv -f overwrites any existing save script without prompting; the temp path comes from
        // createTempFile.
        int exitCode = systemCommandDao.executeCommand(
            "mv -f " + tempFile + " " + policySaveScriptFilename,
            outputBuffer, errorBuffer, true);

        if(isDebugEnabled())
        {
            debug("savePolicy: Finished running command `mv -f " + tempFile +
                " " + policySaveScriptFilename + "`");
        }

        if (exitCode != 0)
        {
            error("savePolicy: Move of temp file " + tempFile + " to " +
                policySaveScriptFilename + " returned " + exitCode + ". " +
                "Policy save failed");
            // A failed move uses code 1609. When called from activateAndSavePolicy, this also
            // triggers rollbackPolicy.
            throw new PolicyEnforcerServiceException(
                1609, 
                new IOException("mv command output: " + outputBuffer.toString() +
                errorBuffer.toString()));
        }
    }

    /**
     * Write the given policy to a temporary file
     *
     * @param policy String
     * @return String name of temporary file
     * @throws PolicyEnforcerServiceException
     */
    protected String writePolicyToTempFile (String policy)
        throws PolicyEnforcerServiceException
    {
        String tempFileName = null;

        try
        {
            // The null suffix makes File.createTempFile use ".tmp", and the file is created in the
            // default temporary directory.
            File tempFile = File.createTempFile("iptables-policy-", null);
            // The canonical path is returned so that the shell commands built from it name the
            // same file.
            tempFileName = tempFile.getCanonicalPath();

            BufferedWriter writer = new BufferedWriter(new FileWriter(
                tempFile));

            // The file holds only the policy text; it is run through /bin/sh, so it need not be
            // executable.
            writer.write(policy);
            writer.close();

            if(isDebugEnabled())
            {
                debug("savePolicyToTempFile: wrote iptables policy to " +
                    "temp file " + tempFileName);
            }
        }
        catch (IOException e)
        {
            // Any failure to create or write the temp file fails with 1606.
            throw new PolicyEnforcerServiceException(
                1606, e);
        }

        return tempFileName;
    }

    /**
     * Create a default policy descriptor with the given modifiers
     *
     * @param inline should the policy be in-line
     * @param trackConnections should connections be tracked
     * @param enforce should the policy be enforced
     * @return policy descriptor
     */
    public SimplePolicyEnforcerDescriptor createDefaultDescriptor (boolean inline,
        boolean trackConnections, boolean enforce) 
    {
        // Builds a descriptor that allows everything: one all-address network, one application
        // each for TCP, UDP and ICMP, one user, and six policies (two per application).
        SimplePolicyEnforcerDescriptor descriptor = new
            SimplePolicyEnforcerDescriptor();

        // Fresh mutable lists are set first, because the code below adds to them through the
        // getters.
        descriptor.setPolicies(new ArrayList());
        descriptor.setPolicyNodes(new ArrayList());
        descriptor.setApplications(new ArrayList());
        descriptor.setDomainMembers(new ArrayList());
        descriptor.setInline(inline);
        descriptor.setCheckHealth(false);
        descriptor.setConnectionsTracked(trackConnections);
        // Health checks are off; the other flags come straight from the arguments.
        descriptor.setRejectsLogged(3);
        descriptor.setPolicyActive(enforce);

        Protocol tcpProtocol = new DefaultProtocol();
        // 6, 17 and 1 are the standard IP protocol numbers for TCP, UDP and ICMP.
        tcpProtocol.setId(6);
        tcpProtocol.setLayer(3);

        Protocol udpProtocol = new DefaultProtocol();
        udpProtocol.setId(17);
        udpProtocol.setLayer(3);

        Protocol icmpProtocol = new DefaultProtocol();
        icmpProtocol.setId(1);
        icmpProtocol.setLayer(3);

        // create policy node to match everything
        SimpleNetwork allNetwork = new DefaultSimpleNetwork();
        allNetwork.setId(1);
        allNetwork.setCidrAddresses("0.0.0.0/0");
        descriptor.getPolicyNodes().add(allNetwork);

        // create the ranges to match port numbers
        PortRange portRange = new PortRange();
        portRange.setMin(0);
        // 0 to 65535 covers the whole 16-bit port space. The TCP and UDP applications share this
        // one PortRange object.
        portRange.setMax(65535);

        // create application for matching all tcp connections
        SimpleApplication allTcpApps = new DefaultSimpleApplication();
        allTcpApps.setId(1);
        // The application ids 1, 2 and 3 are the keys createMap will build, and the policies below
        // refer to them.
        allTcpApps.setProtocolId(6);
        allTcpApps.setPortRange(portRange);
        descriptor.getApplications().add(allTcpApps);

        // create application for matching all udp connections
        SimpleApplication allUdpApps = new DefaultSimpleApplication();
        allUdpApps.setId(2);
        allUdpApps.setProtocolId(17);
        allUdpApps.setPortRange(portRange);
        descriptor.getApplications().add(allUdpApps);

        // create application for matching all icmp connections
        SimpleApplication allIcmpApps = new DefaultSimpleApplication();
        allIcmpApps.setId(3);
        allIcmpApps.setProtocolId(1);
        // The ICMP application has no port range.
        descriptor.getApplications().add(allIcmpApps);

        // create an object to match all domain members
        SimpleUser allUser = new DefaultSimpleUser();
        allUser.setId(1);
        // uid -1 is set on the user that the comment above describes as matching all domain
        // members.
        allUser.setUid(-1);
        allUser.setActive(true);
        descriptor.getDomainMembers().add(allUser);

        // create a simple policy to accept all input/output traffic over TCP
        // connections between all hosts
        SimplePolicy policy = new DefaultSimplePolicy();
        // Each application gets one policy with direction 0 and one with direction 1, both using
        // network id 1 as source and destination.
        policy.setDestinationId(allNetwork.getId());
        policy.setSourceId(allNetwork.getId());
        policy.setApplicationId(allTcpApps.getId());
        policy.setUserId(allUser.getId());
        policy.setDirection(0);
        policy.setIdentified(2);
        descriptor.getPolicies().add(policy);

        policy = new DefaultSimplePolicy();
        policy.setDestinationId(allNetwork.getId());
        policy.setSourceId(allNetwork.getId());
        policy.setApplicationId(allTcpApps.getId());
        policy.setUserId(allUser.getId());
        policy.setDirection(1);
        policy.setIdentified(2);
        descriptor.getPolicies().add(policy);

        // create a simple policy to accept all input/output traffic over UDP
        // connections between all hosts
        policy = new DefaultSimplePolicy();
        policy.setDestinationId(allNetwork.getId());
        policy.setSourceId(allNetwork.getId());
        policy.setApplicationId(allUdpApps.getId());
        policy.setUserId(allUser.getId());
        policy.setDirection(0);
        policy.setIdentified(2);
        descriptor.getPolicies().add(policy);

        policy = new DefaultSimplePolicy();
        policy.setDestinationId(allNetwork.getId());
        policy.setSourceId(allNetwork.getId());
        policy.setApplicationId(allUdpApps.getId());
        policy.setUserId(allUser.getId());
        policy.setDirection(1);
        policy.setIdentified(2);
        descriptor.getPolicies().add(policy);

        // create a simple policy to accept all input/output traffic over ICMP
        // connections between all hosts
        policy = new DefaultSimplePolicy();
        policy.setDestinationId(allNetwork.getId());
        policy.setSourceId(allNetwork.getId());
        policy.setApplicationId(allIcmpApps.getId());
        // The ICMP policies also set a source application and use identified 0 instead of 2, and
        // they set no user id.
        policy.setSourceApplicationId(allIcmpApps.getId());
        policy.setDirection(0);
        policy.setIdentified(0);
        descriptor.getPolicies().add(policy);
        
        policy = new DefaultSimplePolicy();
        policy.setDestinationId(allNetwork.getId());
        policy.setSourceId(allNetwork.getId());
        policy.setApplicationId(allIcmpApps.getId());
        policy.setSourceApplicationId(allIcmpApps.getId());
        policy.setDirection(1);
        policy.setIdentified(0);
        descriptor.getPolicies().add(policy);

        // The returned descriptor is not saved here; main passes it straight to createPolicy or
        // enforcePolicy.
        return descriptor;
    }

    /**
     * @return iptablesUtil
     */
    public IPTablesUtil getIptablesUtil ()
    {
        return iptablesUtil;
    }

    /**
     * @return policyNoConnTrackTemplateFilename
     */
    public String getPolicyNoConnTrackTemplateFilename ()
    {
        return policyNoConnTrackTemplateFilename;
    }

    /**
     * @return policySaveFilename
     */
    public String getPolicySaveFilename ()
    {
        return policySaveFilename;
    }

    /**
     * @return policySaveScriptFilename
     */
    public String getPolicySaveScriptFilename ()
    {
        return policySaveScriptFilename;
    }

    /**
     * @return policyTemplateFilename
     */
    public String getPolicyTemplateFilename ()
    {
        return policyTemplateFilename;
    }

    /**
     * @return systemCommandDao
     */
    public SystemCommandDao getSystemCommandDao ()
    {
        return systemCommandDao;
    }

    /**
     * @param iptablesUtil 
     */
    public void setIptablesUtil (IPTablesUtil iptablesUtil)
    {
        // Must be set before createPolicy, which writes its maps into this object.
        this.iptablesUtil = iptablesUtil;
    }

    /**
     * @param policyTemplateFilename 
     */
    public void setPolicyNoConnTrackTemplateFilename (String policyTemplateFilename)
    {
        // Stores the value passed in into policyNoConnTrackTemplateFilename.
        this.policyNoConnTrackTemplateFilename = policyTemplateFilename;
    }

    /**
     * @param policySaveFilename 
     */
    public void setPolicySaveFilename (String policySaveFilename)
    {
        // Read by loadDescriptor and replaced by saveDescriptor.
        this.policySaveFilename = policySaveFilename;
    }

    /**
     * @param policySaveScriptFilename 
     */
    public void setPolicySaveScriptFilename (String policySaveScriptFilename)
    {
        // This path is both the archive target and the rollback source, so changing it also
        // changes which script a rollback runs.
        this.policySaveScriptFilename = policySaveScriptFilename;
    }

    /**
     * @param policyTemplateFilename 
     */
    public void setPolicyTemplateFilename (String policyTemplateFilename)
    {
        // Read on every createPolicy call, so a new value takes effect on the next build.
        this.policyTemplateFilename = policyTemplateFilename;
    }

    /**
     * @param systemCommandDao 
     */
    public void setSystemCommandDao (SystemCommandDao systemCommandDao)
    {
        // Needed by every method that runs a shell command, including readLocalModeInformation
        // inside createPolicy.
        this.systemCommandDao = systemCommandDao;
    }

    /**
     * @return the policyExternalTemplateFilename
     */
    public String getPolicyExternalTemplateFilename ()
    {
        return policyExternalTemplateFilename;
    }

    /**
     * @param policyExternalTemplateFilename the policyExternalTemplateFilename to set
     */
    public void setPolicyExternalTemplateFilename (String policyExternalTemplateFilename)
    {
        this.policyExternalTemplateFilename = policyExternalTemplateFilename;
    }
}
