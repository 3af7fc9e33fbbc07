package com.vmware.o11n.security.sso.admin;

import com.vmware.o11n.config.IConfigurationContext;
import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.sso.SSOConstants;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.IdentitySource;
import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.exception.ADIDSAlreadyExistException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless: every method is static and the only field is the logger.
 */
public class SSORolesHelper {

	private static final Logger log = LoggerFactory.getLogger(SSORolesHelper.class);

	/**
	 * Effectively look for all roles in all domains known by SSO
	 *
	 * @param adminClient
	 * @return
	 * @throws ServiceException
	 */
	public static Map<String, List<String>> listAllRoles(AdminClient adminClient)
			throws ServiceException {

		try {
			// A failure here is only logged, so listing goes ahead even if the context could not
			// be initialised; searchRoles does not make this call.
			VmodlContext.initContext(new String[0], true);
		} catch (Exception e) {
			log.error(e.getLocalizedMessage());
		}

		Collection<String> domains = getDomains(adminClient);
		if (domains == null) {
			return Collections.emptyMap();
		}

		// Keys are the domains reported by each found group, not the queried domain, so putAll
		// lets a later domain's list replace an earlier one under the same key. With no domains
		// the loop never runs and an empty TreeMap is returned.
		Map<String, List<String>> res = new TreeMap<String, List<String>>();
		for (String d : domains) {
			res.putAll(listRolesByDomain(adminClient, d));
		}
		return res;
	}

	/**
	 * Search through all domains for specific roles.
	 *
	 * @param adminClient
	 * @param criteria
	 * @return
	 * @throws ServiceException
	 */
	public static Map<String, List<String>> searchRoles(AdminClient adminClient, String criteria)
			throws ServiceException {
		Collection<String> domains = getDomains(adminClient);
		if (domains == null) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> res = new TreeMap<String, List<String>>();
		for (String d : domains) {
			res.putAll(searchRolesInDomain(adminClient, d, criteria));
		}
		return res;
	}

	/**
	 * Looks the group up by name in the requested domain. Returns true if the group's reported
	 * domain equals the requested one ignoring case, or is null. Otherwise it returns true only if
	 * the requested domain is the alias of the reported domain; for example, requested "CORP" with
	 * the group reported in "corp.local" whose alias is "CORP". Returns false when no group is
	 * found.
	 */
	public static boolean isRoleValidInDomain(AdminClient adminClient, String group, String domain)
			throws ServiceException {
		Group gr = adminClient.getPrincipalDiscovery().findGroup(new PrincipalId(group, domain));
		if (gr != null) {
			String groupDomain = gr.getId().getDomain();
			if (groupDomain != null) {
				if (groupDomain.equalsIgnoreCase(domain)) {
					return true;
				} else {
					return checkIsAlias(adminClient, domain, gr.getId().getDomain());
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Scans every domain of every identity source; unlike the caller's first check, both the name
	 * and alias comparisons here are case-sensitive.
	 */
	private static boolean checkIsAlias(AdminClient adminClient, String supposedDomainAlias, String strDomain)
			throws ServiceException {

		IdentitySourceManagement isManagement = adminClient.getIdentitySourceManagement();
		IdentitySources identitySourcesRoot = isManagement.get();
		Set<IdentitySource> identitySources = identitySourcesRoot.getAll();

		for (IdentitySource idSource : identitySources) {
			Set<Domain> idSourceDomains = idSource.getDomains();
			for (Domain domain : idSourceDomains) {
				if (domain.getName().equals(strDomain)) {
					if (supposedDomainAlias.equals(domain.getAlias())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static Group getRoleInDomain(IConfigurationContext configContext)
			throws ServiceException {
		// Declared outside the try so the catch block can log them; any still unset when a failure
		// occurs are logged as null.
		String domain = null;
		String group = null;
		URI adminURI = null;
		URI stsURI = null;
		try {

			// A missing URL value makes new URI throw, and a non-String value fails the cast; both
			// land in the catch and yield null.
			adminURI = new URI((String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_URL));
			stsURI = new URI((String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_STS_URL));
			domain = (String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN);
			group = (String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME);

			AdminClientFactory adminFactory = SSOAdminHelper.initAdminClientFacotry(adminURI);
			if (adminFactory == null) {
				log.error("Unable to create Admin Client Factory using admin URI: {}", adminURI);
				return null;
			}

			// Null here means the STS service or the token could not be obtained; the cause was
			// already logged in getVcoSolutionToken.
			SamlToken samlToken = getVcoSolutionToken(stsURI, adminFactory);
			if (samlToken == null) {
				log.error("Unable to get vCO solution token using STS URI: {}", stsURI);
				return null;
			}

			AdminClient adminClient = SSOAdminHelper.initAdminClient(adminFactory, samlToken);
			return adminClient.getPrincipalDiscovery().findGroup(new PrincipalId(group, domain));

		} catch (Exception e) {
			log.error("Exception while checking group: " + group + " from domain: " + domain
					+ " using admin URL: " + adminURI, e);
			return null;
		}
	}

	/**
	 * The connection trusts the certificates from JSSECACertsCache, while trustedCertificates
	 * configures the STS itself. The holder-of-key part signs with the SSO keystore's private key
	 * and certificate. Each call creates its own single-thread executor for the service.
	 */
	public static SecurityTokenService getSecutiryTokenService(URI stsURI,
			X509Certificate[] trustedCertificates) throws MalformedURLException {
		SecurityTokenServiceConfig.ConnectionConfig connectionConfig = new SecurityTokenServiceConfig.ConnectionConfig(
				stsURI.toURL(), JSSECACertsCache.getInstance().getCertificates(), null);

		PrivateKey privateKey = SSOKeystoreCache.getInstance().getSSOKey();

		X509Certificate privateKeyCertificate = SSOKeystoreCache.getInstance().getSSOCertificate();

		SecurityTokenServiceConfig vcoTokenServiceConfig = new SecurityTokenServiceConfig(
				connectionConfig,
				trustedCertificates, Executors.newSingleThreadExecutor(),
				new SecurityTokenServiceConfig.HolderOfKeyConfig(privateKey, privateKeyCertificate, null));

		return DefaultSecurityTokenServiceFactory
				.getSecurityTokenService(vcoTokenServiceConfig);
	}

	/**
	 * Uses the same bootstrap as getRoleInDomain but returns the result of isRoleValidInDomain.
	 * Every failure, including a missing configuration value, is logged and reported as false.
	 */
	public static boolean isSSOConfigurationValid(IConfigurationContext configContext) {
		String domain = null;
		String group = null;
		URI adminURI = null;
		URI stsURI = null;
		try {

			adminURI = new URI((String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_URL));
			stsURI = new URI((String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_STS_URL));
			domain = (String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN);
			group = (String) configContext.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME);

			AdminClientFactory adminFactory = SSOAdminHelper.initAdminClientFacotry(adminURI);
			if (adminFactory == null) {
				log.error("Unable to create Admin Client Factory using admin URI: {}", adminURI);
				return false;
			}

			SamlToken samlToken = getVcoSolutionToken(stsURI, adminFactory);
			if (samlToken == null) {
				log.error("Unable to get vCO solution token using STS URI: {}", stsURI);
				return false;
			}

			AdminClient adminClient = SSOAdminHelper.initAdminClient(adminFactory, samlToken);
			return isRoleValidInDomain(adminClient, group, domain);

		} catch (Exception e) {
			log.error("Exception while checking group: " + group + " from domain: " + domain
					+ " using admin URL: "	+ adminURI, e);
			return false;
		}
	}

	/**
	 * A utility method that takes a user name in pre-Windows 2000 format, i.e. DOMAIN\UserName and
	 * returns its respective UserPrincipalName, i.e. userName@domain
	 *
	 * @param userNameOldFormat
	 * @param adminClient
	 * @return
	 * @throws NoPermissionException
	 * @throws NotAuthenticatedException
	 * @throws ADIDSAlreadyExistException
	 */
	public static String convertUsernameToUPN(String userNameOldFormat, AdminClient adminClient)
			throws NoPermissionException, NotAuthenticatedException,
			ADIDSAlreadyExistException {

		String convertedUserName = null;

		// If the username does not contain "\" we expect this to be in UPN
		// format, anyway.
		if (userNameOldFormat == null || userNameOldFormat.indexOf("\\") < 0) {
			return userNameOldFormat;
		}

		convertedUserName = userNameOldFormat;
		log.debug("Converting username (pre-Windows 2000) {} to UPN format...", userNameOldFormat);

		// Splits at the first backslash and trims both sides, so "CORP\ jdoe " gives domain "CORP"
		// and user "jdoe".
		String userName = userNameOldFormat.substring(userNameOldFormat.indexOf("\\") + 1).trim();
		String userDomain = userNameOldFormat.substring(0, userNameOldFormat.indexOf("\\")).trim();

		// An input such as "\jdoe" has an empty domain and returns the bare user name with no
		// suffix.
		if (userDomain.length() <= 0) {
			return userName;
		}

		// Check if the domain matches the name or alias of a known domain.
		IdentitySourceManagement isManagement = adminClient.getIdentitySourceManagement();
		IdentitySources identitySourcesRoot = isManagement.get();
		Set<IdentitySource> identitySources = identitySourcesRoot.getAll();
		// The first domain in iteration order whose name or alias matches wins. If none matches,
		// the loop falls through and the original string is returned unchanged after a warning.
		for (IdentitySource idSource : identitySources) {
			Set<Domain> domains = idSource.getDomains();
			for (Domain dom : domains) {
				String domainName = dom.getName();
				String domainAlias = dom.getAlias();
				convertedUserName = internalConvertUsernameToUPN(userDomain, userName, domainName,
						domainAlias, userNameOldFormat);
				if (convertedUserName != null) {
					return convertedUserName;
				}
			}
		}

		log.warn("Unable to convert username in pre-Windows 2000 format): {} to UPN format!",
				userNameOldFormat);

		return userNameOldFormat;
	}

	private static String internalConvertUsernameToUPN(String userDomain, String userName,
			String domainName, String domainAlias, String userNameOldFormat) {
		if (userDomain.equalsIgnoreCase(domainName) || userDomain.equalsIgnoreCase(domainAlias)) {
			String convertedUserName = userName + "@" + domainName;
			log.debug("Username (pre-Windows 2000 format): {} converted to UPN format: {}",
					userNameOldFormat, convertedUserName);
			return convertedUserName;
		}
		return null;
	}

	private static Map<String, List<String>> listRolesByDomain(AdminClient adminClient, String domain) {
		// Searches with an empty criteria string, so listing shares searchRolesInDomain's
		// 100-group cap and its error handling.
		return searchRolesInDomain(adminClient, domain, "");
	}

	/**
	 * SsoException and runtime exceptions are logged and turned into null; ServiceException
	 * propagates to the caller.
	 */
	private static SamlToken getVcoSolutionToken(URI stsURI, AdminClientFactory adminFactory)
			throws ServiceException {
		SamlToken token;
		try {
			SecurityTokenService securityService = getvCOSolutionTokenService(stsURI, adminFactory);
			if (securityService == null) {
				return null;
			}
			token = SSOAdminHelper.acquireTokenForVcoSolution(securityService);
		} catch (SsoException e) {
			log.error("Exception while getting VCO solution token: " + e, e);
			return null;
		} catch (RuntimeException e) {
			log.error("Exception while getting VCO solution token: " + e, e);
			return null;
		}

		return token;
	}

	/**
	 * URISyntaxException, MalformedURLException and runtime exceptions become null after logging,
	 * as does a null root certificate array. SsoException and ServiceException propagate.
	 */
	private static SecurityTokenService getvCOSolutionTokenService(URI stsURI,
			AdminClientFactory adminFactory) throws SsoException, ServiceException {
		try {

			X509Certificate[] trustedCertificates = getRootCertificates(adminFactory);
			if (trustedCertificates == null) {
				return null;
			}

			return getSecutiryTokenService(stsURI, trustedCertificates);
		} catch (URISyntaxException e) {
			log.error("Exception while getting VCO solution token service: " + e, e);
			return null;
		} catch (MalformedURLException e) {
			log.error("Exception while getting VCO solution token service: " + e, e);
			return null;
		} catch (RuntimeException e) {
			log.error("Exception while getting VCO solution token service: " + e, e);
			return null;
		}
	}

	private static X509Certificate[] getRootCertificates(AdminClientFactory adminClientFactory)
			throws SsoException, URISyntaxException, ServiceException {
		return SSORootCertificates.getRootCertificates(adminClientFactory);
	}

	public static Map<String, List<String>> searchRolesInDomain(AdminClient adminClient, String domain,
			String criteria) {
		PrincipalDiscovery.SearchCriteria searchCriteria = new PrincipalDiscovery.SearchCriteria(criteria, domain);

		LinkedHashMap<String, List<String>> res = null;
		try {
			// Asks for at most 100 groups, so larger domains are truncated.
			Set<Group> groups = adminClient.getPrincipalDiscovery().findGroups(searchCriteria, 100);
			if (null == groups || groups.isEmpty()) {
				return Collections.emptyMap();
			}

			// Groups are bucketed by the domain in each group's id; the LinkedHashMap keeps
			// first-seen domain order. For example, A@x, C@y, B@x gives {x:[A,B], y:[C]} once the
			// lists are sorted below.
			res = new LinkedHashMap<String, List<String>>(groups.size());
			for (Group group : groups) {
				String d = group.getId().getDomain();
				if (!res.containsKey(d)) {
					res.put(d, new ArrayList<String>());
				}
				res.get(d).add(group.getId().getName());
			}

			for (String d : res.keySet()) {
				Collections.sort(res.get(d));
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// Any exception is logged rather than thrown. If it happens after the map was created, the
		// partly filled map is returned; if it happens before, an empty map is returned.
		if (null == res) {
			return Collections.emptyMap();
		}

		return res;
	}

	/**
	 * A null client, identity source management or identity sources root yields an empty list.
	 * Each domain contributes its name, or its alias when the name is null or empty; domains with
	 * neither are skipped, and duplicates across sources are kept.
	 */
	public static List<String> getDomains(AdminClient adminClient) throws NoPermissionException,
			NotAuthenticatedException, ADIDSAlreadyExistException {
		if (adminClient == null) {
			return Collections.emptyList();
		}
		IdentitySourceManagement isManagement = adminClient.getIdentitySourceManagement();
		if (isManagement == null) {
			return Collections.emptyList();
		}

		IdentitySources identitySourcesRoot = isManagement.get();
		if (identitySourcesRoot == null) {
			return Collections.emptyList();
		}

		Set<IdentitySource> identitySources = identitySourcesRoot.getAll();

		List<String> domains = new LinkedList<String>();
		for (IdentitySource idSource : identitySources) {
			Set<Domain> idSourceDomains = idSource.getDomains();
			if (domains != null) {
				for (Domain dom : idSourceDomains) {
					String domainName = dom.getName();
					if (domainName == null || domainName.length() == 0) {
						domainName = dom.getAlias();
					}
					if (domainName != null && domainName.length() > 0) {
						domains.add(domainName);
					}
				}
			}
		}
		return domains;
	}

}
